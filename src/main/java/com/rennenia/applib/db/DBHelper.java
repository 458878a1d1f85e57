/*
 * Defines the local SQLite schema: four tables for app entries, per-language texts, ad provider
 * settings and action reports. onCreate builds them on first open, and onUpgrade drops and
 * rebuilds the same tables, so any version change discards all stored rows.
 */
package com.rennenia.applib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{


    public static final String DATABASE_NAME = "AppLib_db";    
    /**
     * Raising this number runs onUpgrade on existing installs, which empties every table.
     */
    public static final int DATABASE_VERSION = 3;
    
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "Apps" + " (AppId int," +
				"Package TEXT," + 
				"Version TEXT);");				
		db.execSQL("CREATE TABLE " + "Translations" + " (AppId int," +
				"Lang TEXT, " +
				"Title TEXT, " +
				"Description TEXT, " + 
				"AppList TEXT);");
		db.execSQL("CREATE TABLE " + "Advertisments" + " (AdProvider TEXT, " +
				"AdType TEXT, " + 
				"PubId TEXT," +
				"timeout INT);");	
		// The only table with a key; the other tables accept duplicate rows.
		db.execSQL("CREATE TABLE ActionsReports (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Method INTEGER, " +
                "Action TEXT, " +
                "Package TEXT );");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets the upgrade run on a database whose earlier schema lacked any of these
		// tables.
		db.execSQL("DROP TABLE IF EXISTS Apps");
		db.execSQL("DROP TABLE IF EXISTS Translations");
		db.execSQL("DROP TABLE IF EXISTS Advertisments");
		db.execSQL("DROP TABLE IF EXISTS ActionsReports");
		
		// Must stay identical to onCreate, or upgraded and fresh installs end up with different
		// schemas.
		db.execSQL("CREATE TABLE " + "Apps" + " (AppId int," +
				"Package TEXT," + 
				"Version TEXT);");				
		db.execSQL("CREATE TABLE " + "Translations" + " (AppId int," +
				"Lang TEXT, " +
				"Title TEXT, " +
				"Description TEXT, " + 
				"AppList TEXT);");
		db.execSQL("CREATE TABLE " + "Advertisments" + " (AdProvider TEXT, " +
				"AdType TEXT, " + 
				"PubId TEXT," +
				"timeout INT);");	
		db.execSQL("CREATE TABLE ActionsReports (" +
		                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		                "Method INTEGER, " +
		                "Action TEXT, " +
		                "Package TEXT );");
		
	}


}
