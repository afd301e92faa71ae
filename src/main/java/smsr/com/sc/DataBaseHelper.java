/*
 * Copies a prebuilt SQLite database out of the app's assets into DB_PATH the first time
 * createDataBase finds none there, then opens that file by path and reads or writes its snipet,
 * signature, draft, poruka and verzije tables. All query methods share the single myDataBase
 * handle: the cursor, snippet, signature and draft methods use whatever handle openDataBase or
 * openWritableDataBase last set. putFavorite, putVote, getVersion, putVerzija and the server*
 * methods open their own handle and close and null it when done. Writes take one static lock
 * shared by every instance. Failures are swallowed and reported as a null cursor, false or -1.
 */
package smsr.com.sc;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * Static, so writers in every helper instance are serialized; the cursor getters and
	 * getVersion never take it.
	 */
	private static final Lock lock = new ReentrantLock();
	
	//The Android's default system path of your application database.
	private static String DB_PATH = "/data/data/smsr.com.sc/databases/";
	/**
	 * Passed to SQLiteOpenHelper as its database name, joined to DB_PATH as the file that is
	 * checked, copied to and opened, and used as the asset name when the db_name resource is
	 * blank.
	 */
	private static String DB_NAME = "composer.db";
	/**
	 * The one handle used by all queries; each open method closes the previous handle before
	 * replacing it, and the self-opening methods leave it null afterwards.
	 */
	private SQLiteDatabase myDataBase; 
 
	/**
	 * Needed only to read the db_name string resource and to open the bundled asset.
	 */
	private final Context myContext;

	/**
	 * Column names of the snipet table, matching the literal names used in the SQL below.
	 */
	public static class Snipet {
		public static final String ID = android.provider.BaseColumns._ID;
		public static final String NAME = "name";
		public static final String SNIPET = "line_text";
		public static final String FAVORITE = "favorite";
	}
	
	/**
	 * Column names of the signature table; DEFAULT names a column that no query here reads.
	 */
	public static class Signature {
		public static final String ID = android.provider.BaseColumns._ID;
		public static final String NAME = "name";
		public static final String SNIPET = "line_text";
		public static final String DEFAULT = "defsig";
		public static final String FAVORITE = "favorite";
	}
	
	/**
	 * Column names of the poruka message table queried and updated below.
	 */
	public static class Messages {
		public static final String ID = android.provider.BaseColumns._ID;
		public static final String GLOBAL_ID = "global_id";
		public static final String TEXT = "tekst";
		public static final String CAT_ID = "kategorija_id";
		public static final String FAVORITES = "favorit";
		public static final String RATING = "rejting";
		public static final String SUMA_RATING = "suma_rejting";
		public static final String USER_RATING = "korisnikov_rejting";
	}
	
	/**
	 * Draft columns: the name lives in t1 and the favourite flag in i1, which is why
	 * getDraftCursor sorts on i1 and DraftAdapter reads t1.
	 */
	public static class Draft {
		public static final String ID = android.provider.BaseColumns._ID;
		public static final String NAME = "t1";
		public static final String MESSAGE = "message";
		public static final String RECIPIENT = "recipient";
		public static final String FAVORITE = "i1";
	}
	
	
	/**
	 * Fixed version 1 with the default cursor factory; since onCreate and onUpgrade do nothing,
	 * the schema comes only from the copied asset.
	 */
	public DataBaseHelper(Context context) {
 
    	super(context, DB_NAME, null, 1);
        this.myContext = context;
    }	
 
  /**
    * Creates a empty database on the system and rewrites it with your own database.
    * */
	public void createDataBase() throws IOException {
		// Copying happens only when no openable file exists, so an existing database and its user
		// edits are never overwritten.
		boolean dbExist = checkDataBase();
		if (!dbExist) { //db does not exsists
			try {
				// Opening and closing through the helper first leaves no open helper handle on the
				// file before it is overwritten; any error here is ignored because copyDataBase
				// creates the folder itself.
				SQLiteDatabase sdb = this.getReadableDatabase();
				if (sdb != null) {
					sdb.close();
				}
				this.close();
   	 		} catch (Exception E) { };
   	 		try {
   	 			this.copyDataBase();
   	 		} catch (IOException e) {
   	 			// The IOException becomes an Error, so a caller catching only the declared
   	 			// IOException will not catch a failed copy.
   	 			throw new Error("Error copying database");
   	 		}
		}
	}
 
  /**
    * Check if the database already exist to avoid re-copying the file each time you open the application.
    * @return true if it exists, false if it doesn't
    */
	public boolean checkDataBase() {
    	
    	SQLiteDatabase checkDB = null;
 		try{
    		String myPath = DB_PATH + DB_NAME;
    		// Any file SQLite can open read-only counts as present; its tables are not checked. A
    		// missing file raises SQLiteException and leaves checkDB null.
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
 		}catch(SQLiteException e){
    		//database does't exist yet.
    	}

    	if(checkDB != null){
    		checkDB.close();
    		return true;
    	}

    	return false;
	}
 
	/**
    * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
    * This is done by transfering bytestream.
    * */
    private void copyDataBase() throws IOException {
    	try {
    		// Makes sure the target folder exists; mkdirs is the fallback because it also creates
    		// missing parents, and all errors are ignored so a real failure surfaces when the
    		// output file is opened.
    		File f = new File(DB_PATH);
    		if (!f.exists()) {
    			boolean b = false;
    			try {
    				b = f.mkdir();
    			} catch (Exception E) { }
    			if (!b) f.mkdirs();
    		}
    	} catch (Exception E) { }
    	
    	//Open your local db as the input stream
    	InputStream myInput = null;
    	//OutputStream to the just created empty db
    	OutputStream myOutput = null;
    	try {
    		// The asset name comes from the db_name string resource, trimmed; an empty or
    		// all-blank value falls back to DB_NAME.
    		String assetDB = myContext.getString(R.string.db_name).trim();
    		if (assetDB.length() == 0) assetDB = DB_NAME;
    		myInput = myContext.getAssets().open(assetDB);
    		//transfer bytes from the inputfile to the outputfile
    		String outFileName = DB_PATH + DB_NAME;
    		try {
    			// If the output file cannot be opened, nothing is copied and the failure is raised;
    			// the finally block still closes the input.
    			myOutput = new FileOutputStream(outFileName);
    		} catch (Exception E) {
    			// output file can't be created: drop what the helper made, so a later start copies again
    			new File(outFileName).delete();
    			throw new IOException("Cannot write " + outFileName, E);
    		}
    		// Copies in 1024-byte chunks until read reports no more bytes: a 2500-byte asset is
    		// written as 1024, 1024 and 452 bytes, then read returns -1 and the loop ends.
    		byte[] buffer = new byte[1024];
    		int length;
    		while ((length = myInput.read(buffer))>0){
    			myOutput.write(buffer, 0, length);
    		}

    		myOutput.flush();
    	} finally {
    		//Close the streams
    		if (myOutput != null) myOutput.close();
    		if (myInput != null) myInput.close();
    	}
    }
 
    /**
     * Opens the file read-only by path rather than through getReadableDatabase, so the empty
     * onCreate and onUpgrade are never run for it.
     */
    public void openDataBase() throws SQLException {
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
    	// The cursor and delete/update/add methods need this (or openWritableDataBase) called
    	// first; otherwise they return null or false. A handle opened before is closed first.
    	if(myDataBase != null) myDataBase.close();
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Same as openDataBase but read-write; the delete, update, add and favorite methods need this
     * handle rather than the read-only one.
     */
    public void openWritableDataBase() throws SQLException {
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
        if(myDataBase != null) myDataBase.close();
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }
    
	/**
	 * Closes both this class's own handle and any handle the parent helper holds; it is
	 * synchronized on the instance, not on the static lock.
	 */
	@Override
	public synchronized void close() {
    	if(myDataBase != null)
    		myDataBase.close();
    	super.close();
	}
    
    

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Category filter wins over the favourites flag: kategorija_id 3 with favorites 1 returns only
	 * category 3 rows. Only rows with status_id 1 are returned, highest rejting first, ties broken
	 * by suma_rejting, then _id.
	 */
	public Cursor getMessageCursor( int kategorija_id, int favorites) {
		Cursor c = null;
		try {
			if (kategorija_id > 0) { // trenutno selektovana kategorija
				c = myDataBase.rawQuery("select * from poruka where status_id=1 and kategorija_id = " + 
							kategorija_id + " order by rejting desc, suma_rejting desc, _id", null);
			} else if (favorites != 0) { // samo favorite
				c = myDataBase.rawQuery("select * from poruka where status_id=1 and favorit=1 order by rejting desc, suma_rejting desc, _id", null);
			} else { // ostalo za sada u jednu gomilu
				c = myDataBase.rawQuery("select * from poruka where status_id=1 order by rejting desc, suma_rejting desc, _id", null);
			}
		} catch (Exception E) {
		}
		return c;
	}

	/**
	 * The favorites argument is not used; favourites sort first, then rows in ascending _id.
	 */
	public Cursor getSnipetCursor(int favorites) {
		Cursor c = null;
		try {
			c = myDataBase.rawQuery("select * from snipet order by favorite desc, _id asc", null);
		} catch (Exception E) {
		}
		return c;
	}
	
	/**
	 * The favorites argument is not used; ordering is the same as for snippets.
	 */
	public Cursor getSigCursor(int favorites) {
		Cursor c = null;
		try {
			c = myDataBase.rawQuery("select * from signature order by favorite desc, _id asc", null);
		} catch (Exception E) {
		}
		return c;
	}
	
	/**
	 * The favorites argument is not used; rows with the highest i1 come first, and within each
	 * value the newest _id first.
	 */
	public Cursor getDraftCursor(int favorites) {
		Cursor c = null;
		try {
			c = myDataBase.rawQuery("select * from draft order by i1 desc, _id desc", null);
		} catch (Exception E) {
		}
		return c;
	}
	
	
	/**
	 * Returns false on any exception, including a null handle when no open method was called; the
	 * finally block always releases the lock, even on the early return.
	 */
	public Boolean deleteSnipet(long _id) {
		lock.lock();
		try {
			myDataBase.execSQL("delete from snipet where _id="+_id);
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	public Boolean deleteSignature(long _id) {
		lock.lock();
		try {
			myDataBase.execSQL("delete from signature where _id="+_id);
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}
	
	/**
	 * Removes every row; the table itself stays.
	 */
	public Boolean deleteAllSnipets() {
		lock.lock();
		try {
			myDataBase.execSQL("delete from snipet");
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	public Boolean deleteAllSignatures() {
		lock.lock();
		try {
			myDataBase.execSQL("delete from signature");
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	/**
	 * The new text is bound as an argument, while the numeric id is appended to the SQL.
	 */
	public Boolean updateSnipet(long _id, final String mSnipet) {
		lock.lock();
		try {
			myDataBase.execSQL("update snipet set line_text = ? where _id="+_id, new String[] { mSnipet });
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	public Boolean updateSignature(long _id, final String mSignature) {
		lock.lock();
		try {
			myDataBase.execSQL("update signature set line_text = ? where _id="+_id, new String[] { mSignature });
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}
	
	
	/**
	 * Only line_text is supplied; every other column takes whatever the table gives it on insert.
	 */
	public Boolean addSnipet(final String mSnipet) {
		lock.lock();
		try {
			myDataBase.execSQL("insert into snipet(line_text) values(?)", new String[] { mSnipet });
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	public Boolean addSignature(final String mSignature) {
		lock.lock();
		try {
			myDataBase.execSQL("insert into signature(line_text) values(?)", new String[] { mSignature });
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	/**
	 * Toggles the flag from the value passed in: favorit 1 writes 0, and any other value, such as
	 * 0 or 2, writes 1.
	 */
	public Boolean favoriteSnipet(long _id, long favorit) {
		lock.lock();
		long new_favorit = 0;
		if (favorit == 1) new_favorit = 0; else new_favorit = 1;
		try {
			myDataBase.execSQL("update snipet set favorite = " + new_favorit + " where _id="+_id);
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	public Boolean favoriteSignature(long _id, long favorit) {
		lock.lock();
		long new_favorit = 0;
		if (favorit == 1) new_favorit = 0; else new_favorit = 1;
		try {
			myDataBase.execSQL("update signature set favorite = " + new_favorit + " where _id="+_id);
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}
	
	/**
	 * Same locking and failure pattern as deleteSnipet, on the draft table.
	 */
	public Boolean deleteDraft(long _id) {
		lock.lock();
		try {
			myDataBase.execSQL("delete from draft where _id="+_id);
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	public Boolean deleteAllDrafts() {
		lock.lock();
		try {
			myDataBase.execSQL("delete from draft");
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	/** Like favoriteSnipet, on the draft's i1 column. */
	public Boolean favoriteDraft(long _id, long favorit) {
		lock.lock();
		try {
			// Same toggle as favoriteSnipet, with both the new flag and the id bound as arguments
			// instead of concatenated.
			myDataBase.execSQL("update draft set i1 = ? where _id = ?", new Object[] { favorit == 1 ? 0 : 1, _id });
		} catch (Exception E) {
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}
	
	/**
	 * Adds a substring filter on tekst: words "dan" becomes the pattern "%dan%"; an empty string
	 * matches every non-null text, and a null words becomes the literal text "null". Category and
	 * favourites choose the filter exactly as in the two-argument overload.
	 */
	public Cursor getMessageCursor( int kategorija_id, int favorites, String words) {
		Cursor c = null;
		String[] likeArgs = new String[] { "%" + words + "%" };
		try {
			if (kategorija_id > 0) { // trenutno selektovana kategorija
				c = myDataBase.rawQuery("select * from poruka where status_id=1 and kategorija_id = " + 
							kategorija_id + " and tekst like ? order by rejting desc, suma_rejting desc, _id", likeArgs);
			} else if (favorites != 0) { // samo favorite
				c = myDataBase.rawQuery("select * from poruka where status_id=1 and favorit=1 and tekst like ? order by rejting desc, suma_rejting desc, _id", likeArgs);
			} else { // ostalo za sada u jednu gomilu
				c = myDataBase.rawQuery("select * from poruka where status_id=1 and tekst like ? order by rejting desc, suma_rejting desc, _id", likeArgs);
			}
		} catch (Exception E) {
		}
		return c;
	}

	/**
	 * Opens its own writable handle before taking the lock and closes and nulls it afterwards. The
	 * value is written as given rather than toggled, and rows are matched by global_id, not _id.
	 */
	public Boolean putFavorite( long global_id, long favorite) {
		try {
			this.openWritableDataBase();
		} catch (SQLException sqle) {
			return false;
		}
		lock.lock();
		try {
			myDataBase.execSQL("update poruka set favorit="+favorite+" where global_id=" + global_id);
		} catch (Exception E) {
			return false;
		} finally {
			try {
				myDataBase.close();
				myDataBase = null;
			} catch (Exception E) {}
			lock.unlock();
		}
		return true;
	}
	
	/**
	 * The korisnikov_rejting=0 condition allows one vote per message: rejting 4, suma 15 and a
	 * vote of 5 become 5, 20 and korisnikov_rejting 1, while a repeat vote changes no row yet
	 * still returns true.
	 */
	public Boolean putVote( long global_id, int vrednost_glasanja) {
		try {
			this.openWritableDataBase();
		} catch (SQLException sqle) {
			return false;
		}
		lock.lock();
		try {
			myDataBase.execSQL("update poruka set rejting=rejting+1, korisnikov_rejting=1, suma_rejting=suma_rejting+"+vrednost_glasanja+" where korisnikov_rejting=0 and global_id=" + global_id);
		} catch (Exception E) {
			return false;
		} finally {
			try {
				myDataBase.close();
				myDataBase = null;
			} catch (Exception E) {}
			lock.unlock();
		}
		return true;
	}
	
	/**
	 * Returns -1 when the file cannot be opened, the query fails or no verzije row has that naziv,
	 * so a stored -1 looks the same as an error. It reads without the lock and closes and nulls
	 * the handle afterwards.
	 */
	public long getVersion( String version_string) {
		long d = -1;
		Cursor c = null;
		try {
			this.openDataBase();
		} catch (SQLException sqle) {
			return -1;
		}
		try {
			c = myDataBase.rawQuery("select verzija from verzije where naziv = ?", new String[] { version_string });
			if (c.moveToFirst()) {
				d = c.getLong(0);
			}
		} catch (Exception E) {
			return -1;
		} finally {
			try {
				if (c != null) c.close();
				if (myDataBase != null) {
					myDataBase.close();
					myDataBase = null;
				}
			} catch (Exception E) {}
		}
		return d;
	}

	/**
	 * Only updates: a naziv with no row changes nothing and still returns true. The first argument
	 * is the new value and the second is the naziv it is matched on.
	 */
	public Boolean putVerzija( String verzija, String verzija_string) {
		try {
			this.openWritableDataBase();
		} catch (SQLException sqle) {
			return false;
		}
		lock.lock();
		try {
			myDataBase.execSQL("update verzije set verzija=? where naziv=?", new Object[] { verzija, verzija_string });
		} catch (Exception E) {
			return false;
		} finally {
			try {
				myDataBase.close();
				myDataBase = null;
			} catch (Exception E) {}
			lock.unlock();
		}
		return true;
	}
	
	/**
	 * Overwrites the local counts with the server's values by global_id and does not touch
	 * korisnikov_rejting, so a user's own vote flag survives.
	 */
	public Boolean serverRejtingUpdate( String global_id, String rejting, String suma_rejting) {
		try {
			this.openWritableDataBase();
		} catch (SQLException sqle) {
			return false;
		}
		lock.lock();
		try {
			myDataBase.execSQL("update poruka set rejting=? , suma_rejting=? where global_id=?", new Object[] { rejting, suma_rejting, global_id });
		} catch (Exception E) {
			return false;
		} finally {
			try {
				myDataBase.close();
				myDataBase = null;
			} catch (Exception E) {}
			lock.unlock();
		}
		return true;
	}
	
	/**
	 * Any status other than 1 removes the message from every getMessageCursor result.
	 */
	public Boolean serverStatusUpdate( String global_id, String status_id) {
		try {
			this.openWritableDataBase();
		} catch (SQLException sqle) {
			return false;
		}
		lock.lock();
		try {
			myDataBase.execSQL("update poruka set status_id=? where global_id=?", new Object[] { status_id, global_id });
		} catch (Exception E) {
			return false;
		} finally {
			try {
				myDataBase.close();
				myDataBase = null;
			} catch (Exception E) {}
			lock.unlock();
		}
		return true;
	}
	
	/**
	 * The new row gets status_id 1, so it appears in message lists at once; the code does not
	 * check whether the global_id is already present, and any insert error returns false.
	 */
	public Boolean serverNovaPoruka( String global_id, String kategorija_id, String tekst) {
		try {
			this.openWritableDataBase();
		} catch (SQLException sqle) {
			return false;
		}
		lock.lock();
		try {
			myDataBase.execSQL("insert into poruka(tekst,kategorija_id,global_id,status_id) values(?,?,?,1)", new Object[] { tekst, kategorija_id, global_id });
		} catch (Exception E) {
			return false;
		} finally {
			try {
				myDataBase.close();
				myDataBase = null;
			} catch (Exception E) {}
			lock.unlock();
		}
		return true;
	}
	
}
