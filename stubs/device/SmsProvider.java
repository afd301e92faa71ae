// Stands in for the phone's SMS provider (authority "sms", content://sms): messages kept as real
// rows in SQLite in the app's data dir. content://sms is every row; /inbox, /sent, /draft, /outbox,
// /failed and /queued hold types 1 to 6 (an insert there sets the type); /undelivered is outbox,
// failed and queued; /N is one row.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class SmsProvider extends ContentProvider {
	private static final Uri CONTENT_URI = Uri.parse("content://sms");
	private static final List<String> FOLDERS = Arrays.asList("inbox", "sent", "draft", "outbox", "failed", "queued");

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "mmssms.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
						+ " person INTEGER DEFAULT 0, date INTEGER, body TEXT, read INTEGER DEFAULT 0,"
						+ " type INTEGER DEFAULT 1, status INTEGER DEFAULT -1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The type a folder segment stands for (1 to 6), or 0. */
	private static int folderType(Uri uri) {
		List<String> seg = uri.getPathSegments();
		return seg.size() == 1 ? FOLDERS.indexOf(seg.get(0)) + 1 : 0;
	}

	/** The rows a uri names, joined with the caller's selection. */
	private static String where(Uri uri, String selection) {
		List<String> seg = uri.getPathSegments();
		String w = null;
		if (seg.size() == 1) {
			String s = seg.get(0);
			if (folderType(uri) > 0)
				w = "type = " + folderType(uri);
			else if (s.equals("undelivered"))
				w = "type IN (4, 5, 6)";
			else if (TextUtils.isDigitsOnly(s))
				w = "_id = " + s;
			else
				throw new IllegalArgumentException("Unknown URI " + uri);
		} else if (seg.size() > 1)
			throw new IllegalArgumentException("Unknown URI " + uri);
		if (TextUtils.isEmpty(selection))
			return w;
		return w == null ? selection : "(" + w + ") AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!uri.getPathSegments().isEmpty() && folderType(uri) == 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = new ContentValues(values);
		if (folderType(uri) > 0)
			v.put("type", folderType(uri));
		if (!v.containsKey("date"))
			v.put("date", System.currentTimeMillis());
		if (!v.containsKey("thread_id")) {
			// As on the phone, one thread per address.
			String address = v.getAsString("address");
			v.put("thread_id", DatabaseUtils.longForQuery(db,
					"SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ? LIMIT 1), (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))",
					new String[] { address == null ? "" : address }));
		}
		long id = db.insert("sms", null, v);
		if (id < 0)
			return null;
		Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update("sms", values, where(uri, selection), selectionArgs);
		if (n > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete("sms", where(uri, selection), selectionArgs);
		if (n > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && TextUtils.isDigitsOnly(last) ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
	}
}
