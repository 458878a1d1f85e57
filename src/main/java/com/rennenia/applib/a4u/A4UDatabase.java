/*
 * Each method opens its own DBHelper, runs its reads or writes, and closes the helper before
 * returning, so callers share no connection or cursor between calls. Reads turn rows from the
 * Apps, Translations and Advertisments tables into App4You, FrontApp4You and AdProvider objects.
 * Icons come from files named "pic" plus an id in the private apps4u directory, and getApp and
 * getFrontApp4You return null when that file is absent. report, getActionReport and clearReports
 * form a simple queue over ActionsReports: rows are appended one per call, read back together,
 * then deleted together. The Print methods dump table contents to the debug log.
 */
package com.rennenia.applib.a4u;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rennenia.applib.db.DBHelper;
import com.rennenia.applib.fa4u.FrontApp4You;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.recom.Action;

import java.io.File;
import java.util.ArrayList;

/**
 * Class operating on the database - reads application, advertisement and report data.
 */
public class A4UDatabase {
	/**
	 * Query prefixes end just before a value; callers append the id in double quotes plus a
	 * semicolon, e.g. appID 7 gives ...WHERE AppId="7";.
	 */
	private static final  String GET_PACKAGE_QUERRY = "SELECT Package FROM Apps WHERE AppId=";
	private static final  String GET_FA4ULINK_QUERRY = "SELECT Description FROM Translations WHERE AppId=";
	private static final  String GET_A4UAPP_QUERRY = "SELECT Lang, Title, Description FROM Translations WHERE AppId=";
	public static final String GET_APPLIST_QUERRY = "SELECT AppList, Lang FROM Translations WHERE AppId=";
	public static final String GET_VERSION_QUERRY = "SELECT Version FROM Apps WHERE AppId=";
	/**
	 * These column names are used both as ContentValues keys in report and as the select list in
	 * getActionReport, so renaming one changes both.
	 */
	public static final String REPORTS_TABLE = "ActionsReports";
	public static final String METHOD_TAG = "Method";
	public static final String ACTION_TAG = "Action";
	public static final String PACKAGE_TAG = "Package";
	public static final String DROP_REPORTS_TABLE= "DROP TABLE IF EXISTS "+ REPORTS_TABLE;
	/**
	 * Method is INTEGER to match the getInt read in getActionReport, while Action and Package are
	 * read back with getString.
	 */
	public static final String CREATE_REPORTS_TABLE="CREATE TABLE " + REPORTS_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "+METHOD_TAG+" INTEGER, "+ACTION_TAG+" TEXT, "+PACKAGE_TAG+" TEXT );";
	/**
	 * 
	 * @param context
	 * @param appID id of the application
	 * @param appType 1 for a Samsung Apps link, otherwise a market link
	 * @param locSTR locale used to choose the translation
	 * @return App4You class, or null if the data or icon is not available
	 */
	@SuppressLint("DefaultLocale")
	public static  App4You getApp( Context context, int appID, byte appType, String locSTR) {
	// An empty title doubles as the "no translation picked yet" marker for the fallback passes
	// below.
	String title="";
	String description = "";
	String link = "";
	Bitmap bmp;
	DBHelper dbh= new DBHelper(context);
	SQLiteDatabase db = dbh.getWritableDatabase();
	String linksql=GET_PACKAGE_QUERRY+"\""+appID+"\";";
	Cursor linkCursor = db.rawQuery(linksql, null);
	linkCursor.moveToFirst();
	// Without an Apps row no store link can be built, so control falls through to close the helper
	// and return null.
	if(linkCursor.getCount()>0){
		if(appType==AppLibConfig.APP_TYPE_SAMSUNG)
		{
			link = "samsungapps://ProductDetail/"+linkCursor.getString(0);
			}
		else
		{
			link = "market://details?id="+linkCursor.getString(0);
		}
		linkCursor.close();
		
		String sql = GET_A4UAPP_QUERRY+"\""+appID+"\";";
	
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		if(c.getCount()>0){
			// The locale is cut to its first two letters, upper-cased, so "de_DE" becomes "DE";
			// locSTR must have at least two characters. Lang is matched with contains, so "DE"
			// would also match a value like "DE,AT".
			String loc = locSTR.toUpperCase().substring(0,2);
			do{
				if(c.getString(0).contains(loc)){
					title = c.getString(1);
					description = c.getString(2);
					break;
				}

			}while(c.moveToNext());
			// Second pass: no locale match, so an English translation is tried from the first row
			// again.
			if(title.equals("")){
				c.moveToFirst();
				do{
					if(c.getString(0).contains("EN")){
						title = c.getString(1);
						description = c.getString(2);
						break;
					}
				}while(c.moveToNext());
			}
			// Last resort: the first row is taken whatever its language, so any Translations row
			// for the app yields some text.
			if(title.equals("")){
				c.moveToFirst();
				title = c.getString(1);
				description = c.getString(2);
			}
			c.close();
			// The helper is closed here because the remaining steps touch only the file system.
			dbh.close();
			
			// A missing or undecodable icon returns null, so getApp never builds an App4You
			// without a bitmap.
			File mydir = context.getDir("apps4u", Context.MODE_PRIVATE); //Getting a file within the dir.
			File f=new File(mydir, "pic"+appID);
			if(!f.exists()){
				dbh.close();
				return null;
			}
			try {
				 bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
				 if(bmp==null) return null;
			} catch (Exception e) {
				Log.d("FACTORY ERR", "" + e.getMessage());
				e.printStackTrace();
				dbh.close();
				return null;
			}
			App4You app = new App4You(title, description, link, bmp);
			dbh.close();
			return app;
		}else{
			c.close();
			dbh.close();
			return null;
		}
	}
	else{
	linkCursor.close();
	}
	dbh.close();
	return null;
		
	}
	/**
	 * Reads the package from Apps under fa4uID minus 4096, but the link (Translations.Description)
	 * and icon under fa4uID itself; e.g. fa4uID 4101 uses package of AppId 5 with link and pic of
	 * 4101. Returns null if any of the three is missing.
	 */
	public static FrontApp4You getFrontApp4You( Context context, int fa4uID){
		String pkg = "";
		String link= "";
		Bitmap bmp;
		DBHelper dbh= new DBHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		String sql = GET_PACKAGE_QUERRY+"\""+(fa4uID-4096)+"\";";
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		if(c.getCount()>0){
			pkg = c.getString(0);
			c.close();
			String linksql=GET_FA4ULINK_QUERRY+"\""+fa4uID+"\";";
			Cursor linkCursor = db.rawQuery(linksql, null);
			linkCursor.moveToFirst();
			// A missing Translations row means no link, so null is returned after closing the
			// cursor and helper.
			if(linkCursor.getCount()>0){
				link= linkCursor.getString(0);
				linkCursor.close();
				
				dbh.close();
				File mydir = context.getDir("apps4u", Context.MODE_PRIVATE); //Getting a file within the dir.
					File f=new File(mydir, "pic"+fa4uID);
					// Only the icon file's existence is checked before decoding.
					if(f.exists()){
					try {
						bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
					} catch (Exception e) {
						Log.d("FACTORY ERR", "" + e.getMessage());
						e.printStackTrace();
						dbh.close();
						return null;
					}
					FrontApp4You app = new FrontApp4You(pkg, link, bmp);
					return app;
					}else return null;
			}
			else{
				linkCursor.close();
				dbh.close();
				return null;
			}
			
		}else{
			c.close();
			dbh.close();
			return null;
		}
	}
	/**
	 * This function can get AppId from the package of the current application
	 * @param context
	 * @return AppId of application, return 0 if there's no AppId with current AppPackage
	 */
	public static int getAppIdFromPackage(Context context){
			// Uses the running app's own package name; 0 is returned when no Apps row matches, so
			// 0 serves as "not found". The name is passed as a bound argument, not concatenated.
			String packageName = context.getPackageName();
			int id =0;
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT AppId FROM Apps WHERE Package=?;", new String[]{String.valueOf(packageName)});
			c.moveToFirst();
			if(c.getCount()>0){
				id=c.getInt(0);
			}
			c.close();
			dbh.close();
			return id;
	}
	/**
	 * Same lookup for any package; String.valueOf turns a null packageName into the text "null",
	 * which simply matches no row.
	 */
	public static int getAppIdFromPackage(Context context, String packageName){
		int id =0;
		DBHelper dbh = new DBHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT AppId FROM Apps WHERE Package=?;", new String[]{String.valueOf(packageName)});
		c.moveToFirst();
		if(c.getCount()>0){
			id=c.getInt(0);
		}
		c.close();
		dbh.close();
		return id;
}
	
	/**
	 * Packages come back in appList order, but ids without an Apps row are skipped, so the list
	 * can be shorter than appList and positions need not line up.
	 */
	public static ArrayList<String> getAppsPackages( Context context, int[] appList){
		DBHelper dbh = new DBHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		ArrayList<String> list  = new ArrayList<String>();
		for(int i: appList){
			Cursor c = db.rawQuery("SELECT Package FROM Apps WHERE AppId=\""+(i)+"\";", null);
			c.moveToFirst();
			if(c.getCount()>0){
				list.add(c.getString(0));
			}
			c.close();
		}
		dbh.close();
		return list;
	}
	
	/**
	 * Returns null rather than an empty array when no banner rows exist; otherwise one AdProvider
	 * per row, each tagged "BA" and carrying the timeout column as a long.
	 */
	public static AdProvider[] getBannerProviders( Context context){
		AdProvider[] out = null;
		DBHelper dbh = new DBHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT AdProvider, PubId, timeout FROM Advertisments WHERE AdType=\"BA\";", null);
		c.moveToFirst();
		if(c.getCount()>0){
			out = new AdProvider[c.getCount()];
			int i=0;
			while(!c.isAfterLast()){
				out[i] = new AdProvider(c.getString(0), "BA", c.getString(1),c.getLong(2) );
				c.moveToNext();
				i++;
			}
		}
		c.close();
		dbh.close();
		return out;
	}
	/**
	 * Same as getBannerProviders but for rows of AdType "IN".
	 */
	public static AdProvider[] getInterstitialProviders( Context context){
		AdProvider[] out = null;
		DBHelper dbh = new DBHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT AdProvider, PubId, timeout FROM Advertisments WHERE AdType=\"IN\";", null);
		c.moveToFirst();
		if(c.getCount()>0){
			out = new AdProvider[c.getCount()];
			int i=0;
			while(!c.isAfterLast()){
				out[i] = new AdProvider(c.getString(0), "IN", c.getString(1),c.getLong(2) );
				c.moveToNext();
				i++;
			}
		}
		c.close();
		dbh.close();
		return out;
	}
	/**
	 * recognizes whether data is available
	 * @param c - application context
	 * @param appList - array of applications IDs
	 * @return true if version and icon are available for every application in the list
	 */
	public static boolean isAppsDataAvailable(Context c, int[] appList){
		// A null or empty list counts as "not available" rather than vacuously true.
		if(appList==null||appList.length==0) return false;
		for(int id: appList){
			// A version of 0 means no Apps row (or a stored 0) and is treated as missing data;
			// each check opens its own connection.
			if(getAppVersion(c, id)==0) return false;
			File mydir = c.getDir("apps4u", Context.MODE_PRIVATE); //Getting a file within the dir.
				File f=new File(mydir, "pic"+id);
				if(!f.exists())
					{
						return false;	
					}
		}
		return true;
	}
	/**
	 * Tries the requested language, then "EN", then any row, and parses the first found AppList
	 * with AppDescription.getIDs; e.g. lang "FR" with no FR row but an EN row parses the EN list.
	 * A found row with a null AppList returns null without trying the later fallbacks.
	 */
	public static int[] getApps4Ulist( Context context, int appID, String lang){
		DBHelper dbh= new DBHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();		
			Cursor c = db.rawQuery(getAppListQuerry(appID,lang), null);			
			int[] out =null;
			if(c.getCount()>0){
				c.moveToFirst();
				String list=c.getString(0);
				if(list!=null)
					out = AppDescription.getIDs(list, appID);
			}else{
				c.close();
				c = db.rawQuery(getAppListQuerry(appID, "EN"), null);
				if(c.getCount()>0){
					c.moveToFirst();
					String list=c.getString(0);
					if(list!=null)
						out = AppDescription.getIDs(list, appID);
				}else{
					// fall back to any language
					c.close();
					c = db.rawQuery(getAppListQuerry(appID), null);
					if(c.getCount()>0){
						c.moveToFirst();
						String list=c.getString(0);
						if(list!=null)
							out = AppDescription.getIDs(list, appID);
					}
				}
			}
			c.close();
			dbh.close();
			return out;
	}
	/**
	 * Returns 0 when the app has no Apps row, which isAppsDataAvailable relies on to detect
	 * missing data.
	 */
	public static int getAppVersion(Context context, int appID){
		DBHelper dbh= new DBHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		Cursor c = db.rawQuery(getVersionQuerry(appID), null);
		int ver=0;
		if(c.getCount()>0){
			c.moveToFirst();
			ver = c.getInt(0);
		}
		c.close();
		dbh.close();
		return ver;
	}
	
	
	/**
	 * Opens a connection for a single row; use the array overload for batches.
	 */
	public static void insert (Context c, String table, ContentValues vals){
		DBHelper dbh= new DBHelper(c);
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.insert(table, null, vals);
		dbh.close();
	}
	/**
	 * A null array is a no-op; otherwise all rows go through one shared connection.
	 */
	public static void insert(Context c, String table, ContentValues[] vals){
		if(vals==null) return;
		DBHelper dbh= new DBHelper(c);
		SQLiteDatabase db = dbh.getWritableDatabase();
		for(ContentValues cv: vals){
			db.insert(table, null, cv);
		}
		
		dbh.close();
		
	}
	
	
	/**
	 * Appends one row to ActionsReports; the rows stay until clearReports removes them.
	 */
	public static void report(Context c, int method, String action, String packagePath){
		ContentValues cv = new ContentValues();
		cv.put(METHOD_TAG, method );
		cv.put(ACTION_TAG, action);
		cv.put(PACKAGE_TAG, packagePath);
		insert(c, REPORTS_TABLE, cv);
	}
	/**
	 * Returns null when the table is empty; otherwise one Action per row in cursor order.
	 */
	public static Action[] getActionReport(Context context){
		Action[] out = null;
		DBHelper dbh= new DBHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT "+METHOD_TAG+", "+ACTION_TAG+", "+PACKAGE_TAG+" FROM "+REPORTS_TABLE, null);
		c.moveToFirst();
		if(c.getCount()>0){
			out = new Action[c.getCount()];
			for(int i=0; i<out.length; i++){
				out[i] = new Action(c.getInt(0), c.getString(1), c.getString(2));
				c.moveToNext();
			}
		}
		c.close();
		dbh.close();
		return out;
	}
	public static void clearReports(Context context){
		DBHelper dbh= new DBHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Removes every row but keeps the table, so report can keep inserting afterwards.
		db.execSQL("delete from "+REPORTS_TABLE);
		dbh.close();
	}
	/**
	 * Runs any statement on a writable connection, e.g. DROP_REPORTS_TABLE followed by
	 * CREATE_REPORTS_TABLE.
	 */
	public static void execSQL(Context c, String sql){
		DBHelper dbh= new DBHelper(c);
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.execSQL(sql);
		dbh.close();
	}
	public static String getVersionQuerry(int id){ return GET_VERSION_QUERRY+"\""+id+"\";";}
	public static String getAppListQuerry(int id){ return  GET_APPLIST_QUERRY+"\""+id+"\";"; }
	/**
	 * Double quotes in lang are doubled so the SQL string literal stays closed, e.g. a"b becomes
	 * "a""b"; a null lang becomes the text "null".
	 */
	public static String getAppListQuerry(int id, String lang){ return  GET_APPLIST_QUERRY+"\""+id+"\" AND Lang=\""+String.valueOf(lang).replace("\"", "\"\"")+"\";";}
	/**
	 * Header lists every column name, but each row prints only the first five columns; the
	 * isAfterLast guard skips the row loop on an empty table.
	 */
	public static void PrintTranslationsTable(Context c){
		DBHelper dbh= new DBHelper(c);
		SQLiteDatabase db = dbh.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM Translations", null);
		cur.moveToFirst();
		int cnt = cur.getColumnCount() ;
		String out = "=================TRANSLATIONS========================\n";
		for(int i=0; i<cnt; i++){
			out+="|	"+cur.getColumnName(i)+"	|";
		}
		if(!cur.isAfterLast())
			
		do{
				out+="\n|	"+cur.getInt(0)+"	||	"+cur.getString(1)+"	||	"+cur.getString(2)+"	||	"+cur.getString(3)+"	|"+cur.getString(4)+"	|";
		}while(cur.moveToNext());
		
		Log.d("A4UDatabase",out);
		cur.close();
		dbh.close();
	}
	/**
	 * Prints all column names but only the first three values of each row, the first read as an
	 * int.
	 */
	public static void PrintAppsTable(Context c){
		DBHelper dbh= new DBHelper(c);
		SQLiteDatabase db = dbh.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM Apps", null);
		cur.moveToFirst();
		int cnt = cur.getColumnCount() ;
		String out = "==========================APPS===============================\n";
		for(int i=0; i<cnt; i++){
			out+="|	"+cur.getColumnName(i)+"	|";
		}
		if(!cur.isAfterLast())
			
		do{
				out+="\n|	"+cur.getInt(0)+"	||	"+cur.getString(1)+"	||	"+cur.getString(2)+"	|";
		}while(cur.moveToNext());
		
		Log.d("A4UDatabase",out);
		cur.close();
		dbh.close();
	}
	/**
	 * Rows print their first three columns, all read as strings.
	 */
	public static void PrintAdsTable(Context c){
		DBHelper dbh= new DBHelper(c);
		SQLiteDatabase db = dbh.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM Advertisments", null);
		cur.moveToFirst();
		int cnt = cur.getColumnCount() ;
		String out = "==========================ADS===============================\n";
		for(int i=0; i<cnt; i++){
			out+="|	"+cur.getColumnName(i)+"	|";
		}
		if(!cur.isAfterLast())
			
		do{
				out+="\n|	"+cur.getString(0)+"	||	"+cur.getString(1)+"	||	"+cur.getString(2)+"	|";
		}while(cur.moveToNext());
		
		Log.d("A4UDatabase",out);
		cur.close();
		dbh.close();
	}
	/**
	 * Logs the three tables in a fixed order, each through its own connection.
	 */
	public static void PrintDatabase(Context c){
		PrintTranslationsTable(c);
		PrintAppsTable(c);
		PrintAdsTable(c);
	}
}
