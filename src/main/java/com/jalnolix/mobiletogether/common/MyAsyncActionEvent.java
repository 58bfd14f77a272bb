/*
 * Parcelable record of one asynchronous event, described by the EventKind and EventStatus enums
 * plus counters, flags, a timestamp, text, string parameters and optional NFC data, so the whole
 * event can be written to and rebuilt from a Parcel.
 */
package com.jalnolix.mobiletogether.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

class MyAsyncActionEvent implements Parcelable
{
    enum EventKind
    {
        k_nAction,
        k_nAudio,
        k_nAudioRecording,
        k_nVideo,
        k_nTextToSpeech,
        k_nNFCPushCompleted,
        k_nNFCMessageReceived,
        k_nPushNotification,
    }
    enum EventStatus
    {
        k_nStarted,
        k_nCompleted,
        k_nError,
        k_nDesignControlSwitch_OnClick,
        k_nDesignControl_OnClick,
        k_nDesignControlCheckBox_OnClick,
        k_nDesignControlRadioButton_OnClick,
        k_nDesignControlDate_OnClick,
        k_nDesignControlTime_OnClick,
        k_nDesignControlSeekBar_UpdateProgress,
        k_nBackButton_Pressed,
        k_nSubmitButton_Pressed,
        k_nRefreshButton_Pressed,
    }
    EventKind               kind;
    EventStatus             status;
    int                     index;
    int                     count;
    boolean                 wasHandled;
    boolean                 isBlocking;
    long                    timestamp;
    String                  message;
    HashMap<String, String> parameters;
    MobileTogetherNfcMessage   nfcMessage;

    public static final Parcelable.Creator<MyAsyncActionEvent> CREATOR = new Parcelable.Creator<MyAsyncActionEvent>()
    {
        @Override
        public MyAsyncActionEvent createFromParcel(Parcel source)
        {
            MyAsyncActionEvent event = new MyAsyncActionEvent();

            // Reads must match writeToParcel one for one in order and type. Adding, removing or
            // reordering a field in only one of the two methods misaligns every later read.
            event.kind = (EventKind) source.readSerializable();
            event.status = (EventStatus) source.readSerializable();
            event.index = source.readInt();
            event.count = source.readInt();
            event.wasHandled = source.readBoolean();
            event.isBlocking = source.readBoolean();
            event.timestamp = source.readLong();
            event.message = source.readString();
            // The map travels as a Serializable, so the cast back is unchecked. A null map, like a
            // null enum or message, comes back as null.
            event.parameters = (HashMap<String, String>) source.readSerializable();
            // The class loader lets Parcel find the nfcMessage's Parcelable type; a null
            // nfcMessage reads back as null.
            event.nfcMessage = source.readParcelable(MobileTogetherNfcMessage.class.getClassLoader());

            return event;
        }

        @Override
        public MyAsyncActionEvent[] newArray(int size)
        {
            return new MyAsyncActionEvent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeSerializable(kind);
        dest.writeSerializable(status);
        dest.writeInt(index);
        dest.writeInt(count);
        dest.writeBoolean(wasHandled);
        dest.writeBoolean(isBlocking);
        dest.writeLong(timestamp);
        dest.writeString(message);
        dest.writeSerializable(parameters);
        dest.writeParcelable(nfcMessage, 0);
    }

    @Override
    public int describeContents()
    {
        // Zero, because no file descriptors are written.
        return 0;
    }

}
