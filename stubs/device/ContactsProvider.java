// Stands in for the phone's contacts provider (authorities "contacts" and "com.android.contacts"):
// contacts with display name, lookup key and an optional photo, and the phone numbers belonging
// to them, kept as real rows in SQLite in the app's data dir.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider {
	private static final int LEGACY_PHONES = 1;
	private static final int DATA_PHONES = 2;
	private static final int PHONE_LOOKUP = 3;
	private static final int CONTACT = 4;
	private static final int CONTACT_PHOTO = 5;

	private static final String JOIN = " FROM phones p JOIN contacts c ON c._id = p.contact_id)";
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("contacts", "phones", LEGACY_PHONES);
		MATCHER.addURI("com.android.contacts", "data/phones", DATA_PHONES);
		MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI("com.android.contacts", "contacts/#", CONTACT);
		MATCHER.addURI("com.android.contacts", "contacts/#/photo", CONTACT_PHOTO);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT, photo BLOB)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Adds a contact with one phone number and an optional photo; returns the contact id. */
	public long addContact(String name, String number, byte[] photo) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("photo", photo);
		long id = db.insert("contacts", null, v);
		v.clear();
		v.put("lookup", "0r" + id);
		db.update("contacts", v, "_id = " + id, null);
		v.clear();
		v.put("contact_id", id);
		v.put("number", number);
		db.insert("phones", null, v);
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (MATCHER.match(uri)) {
			case LEGACY_PHONES:
				qb.setTables("(SELECT p._id AS _id, display_name AS name, number, contact_id AS person" + JOIN);
				break;
			case DATA_PHONES:
				qb.setTables("(SELECT p._id AS _id, display_name, number AS data1, lookup, contact_id" + JOIN);
				break;
			case PHONE_LOOKUP:
				// Numbers match as the phone matches them: PhoneNumberUtils.compare, not equal text.
				StringBuilder ids = new StringBuilder("0");
				Cursor all = db.query("phones", new String[] { "contact_id", "number" }, null, null, null, null, null);
				while (all.moveToNext()) {
					if (PhoneNumberUtils.compare(uri.getLastPathSegment(), all.getString(1))) {
						ids.append(',').append(all.getLong(0));
					}
				}
				all.close();
				qb.setTables("(SELECT c._id AS _id, display_name, lookup, number" + JOIN);
				qb.appendWhere("_id IN (" + ids + ")");
				break;
			case CONTACT:
				qb.setTables("contacts");
				qb.appendWhere("_id = " + Long.parseLong(uri.getLastPathSegment()));
				break;
			case CONTACT_PHOTO:
				qb.setTables("(SELECT _id, photo AS data15 FROM contacts WHERE photo IS NOT NULL)");
				qb.appendWhere("_id = " + Long.parseLong(uri.getPathSegments().get(1)));
				break;
			default:
				// An unmatched uri gives null here, whereas the phone's contacts provider throws
				// IllegalArgumentException.
				return null;
		}
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// This stub has no MIME types, so it always returns null, whereas the phone's contacts
		// provider returns a dir or item type for its uris.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes through the resolver do nothing here: insert returns null and delete and update
		// return 0, whereas the phone's provider changes its rows. Contacts are added only through
		// addContact.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
