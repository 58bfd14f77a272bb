package com.jalnolix.mobiletogether.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Reads the device's contacts into the engine: each contact with its display name, then one
 * chapter per phone number and per e-mail address, each with its value and its type as label.
 * When the engine names a contact id, only that contact is read.
 */
class MobileTogetherContacts
{
	static final int CHAPTER_PHONE = 0;
	static final int CHAPTER_EMAIL = 1;

	void readContacts(MobileTogetherActivityBase activity)
	{
		MobileTogetherCoreAPI api = activity.GetApi();
		ContentResolver resolver = activity.getContentResolver();
		String onlyId = api.getReadContactID();
		boolean one = onlyId != null && !onlyId.isEmpty();
		try (Cursor contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				one ? ContactsContract.Contacts._ID + " = ?" : null, one ? new String[] { onlyId } : null,
				ContactsContract.Contacts.DISPLAY_NAME))
		{
			while (contacts != null && contacts.moveToNext())
			{
				String id = contacts.getString(0);
				api.addContact(contacts.getString(1));
				readChapters(api, resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, id, CHAPTER_PHONE);
				readChapters(api, resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTACT_ID,
						ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.TYPE, id, CHAPTER_EMAIL);
			}
		}
		catch (RuntimeException e)
		{
			// no contacts provider or no permission: the engine gets what was read
		}
		api.setContactsComplete();
	}

	private void readChapters(MobileTogetherCoreAPI api, ContentResolver resolver, android.net.Uri uri, String contactColumn,
			String valueColumn, String typeColumn, String contactId, int chapter)
	{
		try (Cursor rows = resolver.query(uri, new String[] { valueColumn, typeColumn }, contactColumn + " = ?", new String[] { contactId }, null))
		{
			while (rows != null && rows.moveToNext())
			{
				api.addContactChapter(chapter);
				api.setContactChapterStringField(0, rows.getString(0));
				api.setContactChapterLabelField(chapter, rows.getInt(1));
			}
		}
	}
}
