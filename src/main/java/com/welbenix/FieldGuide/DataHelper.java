/*
 * Keeps field guide items in one SQLite table and exposes them through one shared cursor. The
 * constructor opens or creates the database through the nested OpenHelper, compiles a reusable
 * insert statement, and positions the cursor on rows whose key is 0. Callers read columns of the
 * current row with fetchValue, fetchInt and fetchBitmap, advance with fetchNext, and can re-query
 * with fetchFirst. checkData and deleteHash both work on the hash column, which checkData builds
 * as county followed by month. close ends the session by closing the cursor and the database.
 */
package com.welbenix.FieldGuide;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class DataHelper {
	private static final String DATABASE_NAME = "FieldGuide.db"; 
	/**
	 * Raising this number makes onUpgrade run, which drops the table and recreates it empty.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_NAME = "items";
	private Context context;
	private SQLiteDatabase db;
	private SQLiteStatement insertStmt;
	/**
	 * The twelve placeholders match bind indexes 1 to 12 in insert, in this order; id is left out
	 * so SQLite assigns it.
	 */
	private static final String INSERT = 
		"insert into " + TABLE_NAME + "(key, href, heading, town, county, location, type, date, hash, comments, thumbnail, bitmap ) values (?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Result set shared by every fetch method; each fetchFirst call replaces it.
	 */
	private Cursor cursor;
	private Cursor count;

 public DataHelper(Context context) {
		this.context = context;

		OpenHelper openHelper = new OpenHelper(this.context);
		try {
		 // On first use this runs OpenHelper.onCreate; after a version rise it runs onUpgrade.
		 this.db = openHelper.getWritableDatabase();	 
		 this.insertStmt = this.db.compileStatement(INSERT);
		}
		catch (SQLException ex)
		{
			// Drop and re-create the table, when the database itself opened.
			if (db != null)
			{
				// db is only set here if the failure came from compileStatement, so the table is
				// rebuilt while insertStmt stays unset.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
				openHelper.onCreate(this.db);
			}
			ex.printStackTrace();
			// Returning early skips fetchFirst, leaving cursor null, so the fetch methods return
			// their defaults and fetchNext returns false.
			return;
		}
		fetchFirst(0);  // Always have available the first item
	}

	/**
	 * Fetch the first element 
	 * 
	 */
	public void fetchFirst(int key) {
		// key is an int, so joining it into the SQL still gives a numeric condition; on an empty
		// result moveToFirst fails, and the fetch methods then return their defaults.
		cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE key=" + key, null);
		cursor.moveToFirst();
	}
	
	/**
	 * Check if data exist in db 
	 *  
	 */
	public boolean checkData(String nmonth, String nCounty)
	{
		long numrecords=0;
		String where = "";
		
		where = nCounty + nmonth;
		
		// Get the number of records with those parameters
		try
		{
			// The hash is county then month, so county "A" and month "05" gives "A05"; it is bound
			// as a parameter rather than joined into the SQL.
			count = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE hash=?", new String[] { where });
			numrecords = count.getCount();
			count.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			numrecords = 0;
		}
		
		// True means no rows exist for that county and month; an exception counts as zero rows, so
		// it also gives true.
		return (numrecords == 0L);
	}
	
	/**
	 * Fetch the value for a given column in the current row
	 * 
	 */
	public String fetchValue(int col) {
		String rtnValue=null;
		
		if (cursor != null)
		{
			if (cursor.getCount()!=0)
			{
				// Column indexes follow the table order from onCreate, because of SELECT *: 0 id,
				// 1 key, 2 href, and so on to 12 bitmap.
				rtnValue = cursor.getString(col);
			}
		}
		return rtnValue;
	}
	
	/**
	 * Fetch the integer value for a given column in the current row
	 * 
	 */
	public int fetchInt(int col) {
		int rtnValue=0;
		
		if (cursor!=null)
		{
			if (cursor.getCount()!=0)
			{
				rtnValue = cursor.getInt(col);
			}
		}
		return rtnValue;
	}
	
	/**
	 * Fetch the bitmap in the current row
	 * 
	 */
	public Bitmap fetchBitmap(int col) {
		Bitmap rtnBitmap=null;
		
		if (cursor!=null)
		{
			if (cursor.getCount()!=0)
			{
				byte[] byteArray;
				// The blob is read from the column found by the name bitmap.
				byteArray = cursor.getBlob(cursor.getColumnIndex("bitmap"));
				if (byteArray == null)
				{
					rtnBitmap = null;
				}
				else
				{
					try
					{
						// decodeByteArray returns null for bytes that are not an image, such as
						// the one-byte placeholder that insert stores.
						rtnBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					}
					catch (Exception ex)
					{
						rtnBitmap = null;
						ex.printStackTrace();
					}
				}
			}
		}
		return rtnBitmap;
	}

	/**
	 * Fetch the next element in the result
	 * 
	 */
	public boolean fetchNext() {
		if (cursor == null)
		{
			return false;
		}
		else
		{
			// Returns false once the cursor moves past the last row.
			return cursor.moveToNext();
		}
	}

	
	/**
	 * Close the database result cursor and the database
	 * 
	 */
	public void close() {
		if (cursor!=null)
		{
			cursor.close();
		}
		if (db!=null)
		{
			db.close();
		}
	}
	
	/**
	 * Insert a new record into the database
	 * 
	 */
	public long insert(int key, String href, String heading, String town, String County, String location, String type, String date, String hash, String comments, String thumbnail, byte[] bitmap)
	{
		// A missing bitmap is stored as this one-byte blob, so bindBlob never gets null.
		byte[] nBitmap = new byte[1];
		// Null text is replaced ("None" for thumbnail, a space for the rest) because bindString
		// throws on null.
		if (thumbnail == null) thumbnail = "None";
		if (heading == null) heading = " ";
		if (town == null) town = " ";
		if (County == null) County = " ";
		if (location == null) location = " ";
		if (type == null) type=" ";
		if (date == null) date = " ";
		if (hash == null) hash = " ";
	    if (comments == null) comments = " ";
	    if (bitmap == null) bitmap = nBitmap;
		this.insertStmt.bindLong(1, key);
		this.insertStmt.bindString(2, href);
		this.insertStmt.bindString(3, heading);
		this.insertStmt.bindString(4, town);
		this.insertStmt.bindString(5, County);
		this.insertStmt.bindString(6, location);
		this.insertStmt.bindString(7, type);
		this.insertStmt.bindString(8, date);
		this.insertStmt.bindString(9, hash);
		this.insertStmt.bindString(10, comments);
		this.insertStmt.bindString(11, thumbnail);
        this.insertStmt.bindBlob(12,bitmap);
		// Returns the new row id, or -1 if the insert failed.
		return this.insertStmt.executeInsert();
	}
	
	/**
	 * Delete all records from the database
	 * 
	 */
	public void deleteAll() {
				
		// A null where clause deletes every row.
		this.db.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * Delete the records of one county and month, or all the others
	 * 
	 */
	public void deleteHash(String hash, boolean others) {
		if (db!=null)
		{
			// With others true only rows with this hash survive; with false only they are removed.
			this.db.delete(TABLE_NAME, others ? "hash<>?" : "hash=?", new String[] { hash });
		}
	}
	
	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// id INTEGER PRIMARY KEY aliases SQLite's rowid, which is the value executeInsert
			// returns.
			String sql = "CREATE TABLE " + TABLE_NAME + "(id INTEGER PRIMARY KEY, key INTEGER, href TEXT, heading TEXT, town TEXT, county TEXT, location TEXT, type TEXT," +  
			" date TEXT, hash TEXT, comments TEXT, thumbnail TEXT, bitmap BLOB" + ")";
			 
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("FieldGuide", "Upgrading database, this will drop tables and recreate.");
			// Any upward version change discards all stored items; the caller must fetch them
			// again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
		
	}
}
