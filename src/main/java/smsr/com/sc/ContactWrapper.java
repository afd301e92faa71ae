package smsr.com.sc;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.io.InputStream;

/**
 * Picks the contacts API of the running SDK: the legacy Contacts provider before Eclair (SDK 5),
 * ContactsContract from Eclair on.
 */
public class ContactWrapper {

	public static final boolean PRE_ECLAIR = Integer.parseInt(Build.VERSION.SDK) < 5;

	/**
	 * The contacts table's columns for the running SDK; index 1 is the display name.
	 */
	private static final String[] COLUMNS = PRE_ECLAIR
			? new String[] { Contacts.People._ID, Contacts.People.NAME }
			: new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };

	/**
	 * The id of the contact that has this number; 0 when none or when the address is null.
	 */
	public static int getPersonIdFromPhoneNumber(Context context, String address) {
		if (PRE_ECLAIR) {
			return SmsListAdapter.getPersonIdFromPhoneNumber(context, address);
		}
		int personId = 0;
		if (address == null) {
			return personId;
		}
		Cursor cursor = context.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
				new String[] { PhoneLookup._ID }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					personId = (int) cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return personId;
	}

	public static Uri getContentUri() {
		return PRE_ECLAIR ? Contacts.People.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI;
	}

	public static String getColumn(int index) {
		return COLUMNS[index];
	}

	/**
	 * Opens the phone's contact editor for a new contact.
	 */
	public static void insertContact(Activity activity) {
		Intent i = new Intent(Intent.ACTION_INSERT, getContentUri());
		activity.startActivity(i);
	}

	/**
	 * Opens the phone's contact editor for the contact; the phone row id is not needed by either
	 * API.
	 */
	public static void editContact(Activity activity, String lookupKey, String phoneRowId, String contactId) {
		Uri uri;
		if (PRE_ECLAIR) {
			uri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, contactId);
		} else {
			uri = ContactsContract.Contacts.getLookupUri(Long.parseLong(contactId), lookupKey);
		}
		activity.startActivity(new Intent(Intent.ACTION_EDIT, uri));
	}

	/**
	 * The contact's photo, or null when it has none.
	 */
	public static InputStream openContactPhotoInputStream(ContentResolver cr, String id) {
		Uri uri = ContentUris.withAppendedId(getContentUri(), Long.parseLong(id));
		if (PRE_ECLAIR) {
			return Contacts.People.openContactPhotoInputStream(cr, uri);
		}
		return ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
	}
}
