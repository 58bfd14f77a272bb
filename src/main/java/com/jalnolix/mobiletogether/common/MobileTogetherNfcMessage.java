/*
 * Holds the content of an NFC tag: a list of tag-level fields and a list of NDEF records, each
 * record being typed fields plus child records for smart posters. readTag fills it from an Android
 * Tag, calling parseNdefRecord on each record. writeToCoreApi copies it into the core API field by
 * field. createNdefRecord goes the other way, building an Android NdefRecord from the values the
 * core API holds for a record. As a Parcelable it can travel in intents, with the Creator reading
 * fields and then records in the order writeToParcel writes them.
 */
package com.jalnolix.mobiletogether.common;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

class MobileTogetherNfcMessage implements Parcelable{

    // Field identifiers

    static final int ID_FIELD = 0;					// text or binary


    /**
     * readTag stores the canMakeReadOnly flag of the tag under this id, as 1 or 0.
     */
    static final int TNF_FIELD = 1;


    /**
     * readTag stores whether the tag is writable under this id, as 1 or 0.
     */
    static final int TYPE_FIELD = 2;


    /**
     * readTag stores the maximum NDEF size of the tag here as a decimal string. Within records,
     * the same number marks the external type after the colon.
     */
    static final int EXTERNAL_TYPE_FIELD = 3;


    /**
     * readTag stores the Ndef technology type string here, and createNdefRecord reads a text
     * record's text under this id.
     */
    static final int TEXT_FIELD = 4;


    /**
     * parseNdefRecord also uses this id for the domain of a record's external type.
     */
    static final int EXTERNAL_DOMAIN_FIELD = 9;		// the domain part of a External Type definition, NDEF setting


    static final int APP_PACKAGE_FIELD = 10;	// the package name of an application record, NDEF setting


    // TNF (Type Name Format) values for the NDEF record

    static final int TNF_EMPTY = 0;
    /**
     * Values 0 to 7 equal Android's NdefRecord TNF constants, so createNdefRecord can compare a
     * core API TNF against either set.
     */
    static final int TNF_WELL_KNOWN = 1;
    static final int TNF_MIME = 2;
    static final int TNF_ABSOLUTE_URI = 3;
    static final int TNF_EXTERNAL = 4;
    static final int TNF_UNKNOWN = 5;
    static final int TNF_UNCHANGED = 6;
    /**
     * createNdefRecord builds an Android application record when the core API reports this TNF.
     */
    static final int TNF_RESERVED = 7;

    // Values of RTD type value for TNF value 1 (well known)

    static final int RTD_ALTERNATIVE_CARRIER = 0;	// Alternative Carrier
    /**
     * The 0 to 6 numbering is local; indexOfRecordType and recordTypeBytes translate between it
     * and Android's RTD byte arrays.
     */
    static final int RTD_HANDOVER_CARRIER = 1;		// Handover Carrier
    static final int RTD_HANDOVER_REQUEST = 2;		// Handover Request
    static final int RTD_HANDOVER_SELECT = 3;		// Handover Select
    static final int RTD_SMART_POSTER = 4;			// Smart Poster
    static final int RTD_TEXT = 5;					// Text, UTF-8 formated text
    static final int RTD_URI = 6;					// URI, UTF-8 formated URI (for example http://...)


    // Field identifiers for NDEF records

    static final int RECORD_FIELD_ID = 0;				// RW, the identifier of the NDEF record, mostly unused (binary)


    static final int RECORD_FIELD_TNF = 1;				// RW, TNF (Type Name Format) value (string representation of int)


    static final int RECORD_FIELD_TYPE = 2;				// RW, a RTD_* type value (string representation of int)


    static final int RECORD_FIELD_EXTERNAL_TYPE = 3;	// RW, only valid if the TNF is the TNF_EXTERNAL; part2 after the ':' (text)


    static final int RECORD_FIELD_TEXT = 4;				// RW, a free text blob corresponding to the record type; or the content of a TEXT record (text)


    static final int RECORD_FIELD_LANGUAGE = 5;			// RW, only valid if the text type is TEXT


    static final int RECORD_FIELD_URI = 6;				// RW, only valid if the TNF is the TNF_ABSOLUTE_URI or the RTD type is RTD_URI, the full value of the URI (text)


    static final int RECORD_FIELD_PAYLOAD = 7;			// RW, the binary payload (binary)


    static final int RECORD_FIELD_MIME = 8;				// RW, only valid if the TNF is the TNF_MIME, the MIME type (text)



    // =======================================================================================


    static class Field implements android.os.Parcelable {

        /**
         * Used only by the Creator, which then sets every member from the parcel.
         */
        private Field() {
        }

        Field(int typeId, String text) {
            this.typeId = typeId;
            this.text = text;
        }

        Field(int typeId, byte[] data) {
            this.typeId = typeId;
            this.data = data;
        }


        /**
         * Holds one of the tag field ids or RECORD_FIELD_* ids; which set applies depends on
         * whether the field belongs to the tag or to a record.
         */
        int typeId;

        String text = null;

        /**
         * writeToCoreApi sends text and data separately, so a field with both set is written twice
         * under the same id.
         */
        byte[] data = null;

        public int describeContents() {
            return 0;
        }

        public static final Creator<Field> CREATOR = new Creator<Field>() {
            @Override
            public Field createFromParcel(Parcel in) {
                // Reads typeId, text and data in the same order writeToParcel writes them.
                Field obj = new Field();
                obj.typeId = in.readInt();
                obj.text = in.readString();
                obj.data = in.createByteArray();
                return obj;
            }

            @Override
            public Field[] newArray(int size) {
                return new Field[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(typeId);
            parcel.writeString(text);
            parcel.writeByteArray(data);
        }
    }

    static class Record implements android.os.Parcelable {

        ArrayList<Field> fields = new ArrayList<>();
        /**
         * Filled only for smart poster records, with the records parsed from the poster's payload.
         */
        ArrayList<Record> childRecords = new ArrayList<>();

        public int describeContents() {
            return 0;
        }

        public static final Creator<Record> CREATOR = new Creator<Record>() {
            @Override
            public Record createFromParcel(Parcel in) {
                Record obj = new Record();
                // readTypedList appends into the lists made by the field initializers, fields
                // first and then children, matching writeToParcel.
                in.readTypedList(obj.fields, Field.CREATOR);
                in.readTypedList(obj.childRecords, Record.CREATOR);
                return obj;
            }

            @Override
            public Record[] newArray(int size) {
                return new Record[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeTypedList(fields);
            parcel.writeTypedList(childRecords);
        }
    }

    // ==================================================================
    //
    // MobileTogetherNfcMessage members


    ArrayList<Field> fields = new ArrayList<>();		// fields of the tag

    ArrayList<Record> records = new ArrayList<>();		// a list of NDEF message records



    /**
     * Tag fields go first, then each record with child index -1. The result is whatever
     * setNFCMessageComplete returns once all values are set.
     */
    long[] writeToCoreApi(MobileTogetherCoreAPI coreApi) {

        for (int i = 0; i < fields.size(); ++i) {
            if (fields.get(i).text != null)
                coreApi.setNFCMessageStringField(fields.get(i).typeId, fields.get(i).text);
            if (fields.get(i).data != null)
                coreApi.setNFCMessageByteArrayField(fields.get(i).typeId, fields.get(i).data);

        }

        for (int i = 0; i < records.size(); ++i) {
            writeRecordToCoreApi(coreApi, records.get(i), i, -1);
        }

        return coreApi.setNFCMessageComplete();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeTypedList(fields);
        parcel.writeTypedList(records);
    }

    /**
     * Writes one record's fields under (recIndex, n), where n is -1 for a top-level record. Each
     * child is written under the same recIndex with its position as n; for example, the second
     * child of record 3 is written as (3, 1).
     */
    void writeRecordToCoreApi(MobileTogetherCoreAPI coreApi, Record record, int recIndex, int n) {
        for (int i = 0; i < record.fields.size(); ++i) {
            if (record.fields.get(i).text != null)
                coreApi.setNFCRecordStringField(recIndex, n, record.fields.get(i).typeId, record.fields.get(i).text);
            if (record.fields.get(i).data != null)
                coreApi.setNFCRecordByteArrayField(recIndex, n, record.fields.get(i).typeId, record.fields.get(i).data);

        }

        for (int i = 0; i < record.childRecords.size(); ++i) {
            writeRecordToCoreApi(coreApi, record.childRecords.get(i), recIndex, i);
        }
    }



    /**
     * Compares Android's RTD byte arrays by content and returns the local RTD_* number. Null or
     * any other type gives -1.
     */
    static int indexOfRecordType(byte []type) {
        if (type != null) {
            if (Arrays.equals(type, NdefRecord.RTD_ALTERNATIVE_CARRIER))
                return RTD_ALTERNATIVE_CARRIER;
            if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_CARRIER))
                return RTD_HANDOVER_CARRIER;
            if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_REQUEST))
                return RTD_HANDOVER_REQUEST;
            if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_SELECT))
                return RTD_HANDOVER_SELECT;
            if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER))
                return RTD_SMART_POSTER;
            if (Arrays.equals(type, NdefRecord.RTD_TEXT))
                return RTD_TEXT;
            if (Arrays.equals(type, NdefRecord.RTD_URI))
                return RTD_URI;
        }

        return -1;
    }

    /**
     * The inverse of indexOfRecordType: a number outside 0 to 6 gives null.
     */
    static byte[] recordTypeBytes(int typeValue) {
        switch (typeValue) {
            case RTD_ALTERNATIVE_CARRIER:
                return NdefRecord.RTD_ALTERNATIVE_CARRIER;
            case RTD_HANDOVER_CARRIER:
                return NdefRecord.RTD_HANDOVER_CARRIER;
            case RTD_HANDOVER_REQUEST:
                return NdefRecord.RTD_HANDOVER_REQUEST;
            case RTD_HANDOVER_SELECT:
                return NdefRecord.RTD_HANDOVER_SELECT;
            case RTD_SMART_POSTER:
                return NdefRecord.RTD_SMART_POSTER;
            case RTD_TEXT:
                return NdefRecord.RTD_TEXT;
            case RTD_URI:
                return NdefRecord.RTD_URI;
        }

        return null;
    }

    /**
     * Always adds the TNF. It then adds id, payload, URI, MIME and local type only when each is
     * present and non-empty. External, smart poster and text records get derived fields as well,
     * and smart posters recurse into their payload.
     */
    Record parseNdefRecord(NdefRecord ndefRecord) {
        Record rec = new Record();


        String recordDataMime = ndefRecord.toMimeType();
        Uri recordDataUri = ndefRecord.toUri();
        byte[] recordDataType = ndefRecord.getType();
        byte[] recordDataId = ndefRecord.getId();
        byte[] recordDataPayload = ndefRecord.getPayload();
        short recordDataTnf = ndefRecord.getTnf();

        // The TNF is stored as decimal text, for example 1 for a well-known record.
        rec.fields.add(new Field(RECORD_FIELD_TNF, String.valueOf(recordDataTnf)));

        if (recordDataId != null && recordDataId.length > 0)
            rec.fields.add(new Field(RECORD_FIELD_ID, recordDataId));

        // Always the binary data is a valid field (even with smart poster or text records)
        if (recordDataPayload != null && recordDataPayload.length > 0)
            rec.fields.add(new Field(RECORD_FIELD_PAYLOAD, recordDataPayload));

        // toUri may also resolve a URI from well-known URI records, not only absolute URI records.
        if (recordDataUri != null && recordDataUri.toString().length() > 0)
            rec.fields.add(new Field(RECORD_FIELD_URI, recordDataUri.toString()));
        if (recordDataMime != null && recordDataMime.length() > 0)
            rec.fields.add(new Field(RECORD_FIELD_MIME, recordDataMime));

        int indexOfType = indexOfRecordType(ndefRecord.getType());
        if (indexOfType != -1)
            rec.fields.add(new Field(RECORD_FIELD_TYPE, String.valueOf(indexOfType)));

        // Splits the external type at its first colon: domain:type gives the domain and the type.
        // With no colon, neither field is added.
        if (ndefRecord.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE) {
            for (int i = 0; i < recordDataType.length; ++i) {
                if (recordDataType[i] == ':') {
                    try {
                        String domain = new String(recordDataType, 0, i, "UTF-8");
                        String external = new String(recordDataType, i + 1, recordDataType.length - i - 1, "UTF-8");
                        if (domain.length() > 0)
                            rec.fields.add(new Field(EXTERNAL_DOMAIN_FIELD, domain));
                        if (external.length() > 0)
                            rec.fields.add(new Field(EXTERNAL_TYPE_FIELD, external));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        // A smart poster's payload is itself an NDEF message, and each of its records is parsed
        // into childRecords.
        if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_SMART_POSTER)) {

            try {
                NdefMessage msg = new NdefMessage(recordDataPayload);
                NdefRecord[] records = msg.getRecords();

                if (records != null && records.length > 0) {
                    for (int i = 0; i < records.length; ++i)
                        rec.childRecords.add(parseNdefRecord(records[i]));
                }
            } catch (FormatException e) {
                // Payload is not a valid NDEF message: no child records
            }
        }

        // Text

        if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)
                && recordDataPayload != null && recordDataPayload.length > 0
                && (recordDataPayload[0] & 0x3F) < recordDataPayload.length) {
            // The guard above keeps the language code inside the payload, so the bounds below stay
            // valid. A code that fills the rest of the payload yields empty text.
            byte[] data = recordDataPayload;
            // In the status byte, bit 7 selects UTF-16 over UTF-8 and the low six bits give the
            // language code length. Example: payload 0x02 e n H i gives language en and the UTF-8
            // text Hi.
            String encoding = ((data[0] & 128) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = data[0] & 0x3F;

            try {
                String languageCode = new String(recordDataPayload, 1, languageCodeLength, "US-ASCII");
                if (languageCode.length() > 0)
                    rec.fields.add(new Field(RECORD_FIELD_LANGUAGE, languageCode));

                String text = new String(data, languageCodeLength + 1, data.length - languageCodeLength - 1, encoding);

                rec.fields.add(new Field(RECORD_FIELD_TEXT, text));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return rec;
    }

    /**
     * Returns false only for a null tag, and the tag id is always added. The Ndef properties are
     * added only for NDEF-capable tags, and records only when a cached message exists.
     */
    boolean readTag(Tag tag) {
        Ndef ndef = tag != null ? Ndef.get(tag) : null;
        // getCachedNdefMessage returns the message read when the tag was discovered, so no tag I/O
        // happens here.
        NdefMessage ndefMessage = ndef != null ? ndef.getCachedNdefMessage() : null;

        if (tag != null) {
            byte[] tagId = tag.getId();
            fields.add(new Field(ID_FIELD, tagId));

            if (ndef != null) {
                boolean canMakeReadOnly = ndef.canMakeReadOnly();
                boolean isWritable = ndef.isWritable();
                int maxSize = ndef.getMaxSize();
                String type = ndef.getType();

                fields.add(new Field(TNF_FIELD, canMakeReadOnly ? "1" : "0"));
                fields.add(new Field(TYPE_FIELD, isWritable ? "1" : "0"));
                fields.add(new Field(EXTERNAL_TYPE_FIELD, String.valueOf(maxSize)));
                fields.add(new Field(TEXT_FIELD, type));
            }

            if (ndefMessage != null) {
                NdefRecord[] records = ndefMessage.getRecords();

                if (records != null && records.length > 0) {
                    for (int i = 0; i < records.length; ++i) {
                        this.records.add(parseNdefRecord(records[i]));
                    }
                }
            }

            return true;
        }



        return false;
    }

    /**
     * Builds one Android record from the core API's values for (recNo, childNo), where childNo -1
     * means a top-level record. The first matching branch wins, and an unmatched TNF or RTD, or a
     * failure on the text path, returns null.
     */
    static NdefRecord createNdefRecord(MobileTogetherCoreAPI coreApi, int recNo, int childNo) {
        int tnf = coreApi.getNFCMessageTypeNameFormat(recNo, childNo);
        int rtdTypeValue = coreApi.getNFCMessageRecordTypeDefinition(recNo, childNo);
        String typeString = coreApi.getNFCMessageRecordStringField(recNo, childNo, -1);

        NdefRecord ndefRecord = null;
        byte[] typeBytes;
        byte[] idBytes;
        byte[] payloadBytes;

        // Arbitrary type and ID
        if (typeString != null) {
            // A string in field -1 selects a raw record built from the TNF, RTD bytes, id and
            // payload. An RTD outside 0 to 6 gives a null type here.
            typeBytes = recordTypeBytes(rtdTypeValue);
            idBytes = coreApi.getNFCMessageRecordByteArrayField(recNo, childNo, ID_FIELD);
            payloadBytes = coreApi.getNFCMessageRecordByteArrayField(recNo, childNo, RECORD_FIELD_PAYLOAD);

            ndefRecord = new NdefRecord((short) tnf, typeBytes, idBytes, payloadBytes);
        } else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
            // URI
            byte[] payload = coreApi.getNFCMessageRecordStringField(recNo, childNo, RECORD_FIELD_URI).getBytes(Charset.forName("US-ASCII"));
            // For absolute URI records the URI goes in the type position, with empty id and
            // payload.
            ndefRecord = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, payload, new byte[0], new byte[0]);
        }else if (tnf == NdefRecord.TNF_EMPTY) {
            ndefRecord = new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
        } else if (tnf == NdefRecord.TNF_EXTERNAL_TYPE) {

            String externalDomain = coreApi.getNFCMessageRecordStringField(recNo, childNo, EXTERNAL_DOMAIN_FIELD);
            String externalType = coreApi.getNFCMessageRecordStringField(recNo, childNo, EXTERNAL_TYPE_FIELD);
            byte[] payload = coreApi.getNFCMessageRecordByteArrayField(recNo, childNo, RECORD_FIELD_PAYLOAD);
            ndefRecord = NdefRecord.createExternal(externalDomain, externalType, payload);
        }else if (tnf == TNF_RESERVED) {
            // Android application record; defaults to the app's package
            String pkgName = coreApi.getNFCMessageRecordStringField(recNo, childNo, APP_PACKAGE_FIELD);

            // Without a package name, the application's class name minus its last segment is used,
            // so a.b.App becomes a.b.
            if (pkgName == null || pkgName.length() == 0) {
                pkgName = MobileTogetherAppBase.GetInstance().getClassName();
                int dotIndex = pkgName.lastIndexOf('.');
                if (dotIndex != -1)
                    pkgName = pkgName.substring(0, dotIndex);
            }

            ndefRecord = NdefRecord.createApplicationRecord(pkgName);
        } else if (tnf == NdefRecord.TNF_MIME_MEDIA) {
            String mimeString = coreApi.getNFCMessageRecordStringField(recNo, childNo, RECORD_FIELD_MIME);
            byte[] payload = coreApi.getNFCMessageRecordByteArrayField(recNo, childNo, RECORD_FIELD_PAYLOAD);
            ndefRecord = NdefRecord.createMime(mimeString, payload);
        } else if (tnf == NdefRecord.TNF_WELL_KNOWN && rtdTypeValue == RTD_URI) {
            String rtdUriText = coreApi.getNFCMessageRecordStringField(recNo, childNo, RECORD_FIELD_URI);
            ndefRecord = NdefRecord.createUri(rtdUriText);
        } else if (tnf == NdefRecord.TNF_WELL_KNOWN && rtdTypeValue == RTD_TEXT) {

            // NdefRecord.createTextRecord() needs API 21; below that the record is built by hand
            String languageCode = coreApi.getNFCMessageRecordStringField(recNo, childNo, RECORD_FIELD_LANGUAGE);
            String text = coreApi.getNFCMessageRecordStringField(recNo, childNo, TEXT_FIELD);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ndefRecord = NdefRecord.createTextRecord(languageCode, text);
            else {

                try {
                    byte[] textBytes = text.getBytes("UTF-8");
                    byte[] languageCodeBytes;
                    if (languageCode == null || languageCode.isEmpty())
                        languageCodeBytes = Locale.getDefault().getLanguage().getBytes("US-ASCII");
                    else
                        languageCodeBytes = languageCode.getBytes("US-ASCII");
                    // The status byte holds the length in six bits, so a language code of 64 bytes
                    // or more leaves ndefRecord null.
                    if (languageCodeBytes.length < 64) {
                        ByteBuffer buffer = ByteBuffer.allocate(1 + languageCodeBytes.length + textBytes.length);
                        buffer.put((byte) (languageCodeBytes.length & 0x3F)); // Status byte: top bit 0 means UTF-8, low bits hold the language code length
                        buffer.put(languageCodeBytes);
                        buffer.put(textBytes);

                        ndefRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, buffer.array());

                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if (tnf == NdefRecord.TNF_WELL_KNOWN && rtdTypeValue == RTD_SMART_POSTER && childNo == -1) {

            int childRecordCount = coreApi.getNFCMessageSmartPosterRecordCount(recNo);
            if (childRecordCount > 0) {
                NdefRecord[] ndefRecords = new NdefRecord[childRecordCount];

                for (int i = 0; i < childRecordCount; ++i) {
                    ndefRecords[i] = createNdefRecord(coreApi, recNo, i);
                    if (ndefRecords[i] == null) {
                        return null;	// all records must be valid
                    }
                }

                // The children are serialized into one NDEF message that becomes the poster's
                // payload, which parseNdefRecord reads back into childRecords.
                NdefMessage msg = new NdefMessage(ndefRecords);
                byte[] payload = msg.toByteArray();
                ndefRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, null, payload);
            }
        }

        return ndefRecord;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Creates the object used to regenerate class instances from a parcel.
    public static final Creator<MobileTogetherNfcMessage> CREATOR = new Creator<MobileTogetherNfcMessage>() {
        @Override
        public MobileTogetherNfcMessage createFromParcel(Parcel in) {
            // Reads fields and then records, matching the order writeToParcel uses.
            MobileTogetherNfcMessage msg = new MobileTogetherNfcMessage();
            in.readTypedList(msg.fields, Field.CREATOR);
            in.readTypedList(msg.records, Record.CREATOR);
            return msg;
        }

        @Override
        public MobileTogetherNfcMessage[] newArray(int size) {
            return new MobileTogetherNfcMessage[size];
        }
    };
}
