/*
 * Static helpers over the recommendation SQLite database that RecomDBHelper opens. ExaAppPackages
 * maps AppId to a package. ExaAppConcepts holds phrase and relevance per AppId. UserConcepts holds
 * phrase and relevance per installed package. Every method creates its own helper and closes it
 * before returning, so no connection is kept between calls.
 */
package com.rennenia.applib.recom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class RecomDB
{
    public static final String EXA_PACKAGES_TABLE = "ExaAppPackages";
    public static final String EXA_CONCEPTS_TABLE = "ExaAppConcepts";
    public static final String USE_CONCEPTS_TABLE = "UserConcepts";

    public static final String APP_ID_TAG = "AppId";
    public static final String APP_PACKAGE_TAG = "AppPackage";
    public static final String PHRASE_TAG = "Phrase";
    public static final String RELEVANCE_TAG = "Relevance";

    /**
     * Returns the largest AppId in ExaAppPackages, or 0 when the cursor has no row.
     */
    public static int getLastAppId(Context context) {
        RecomDBHelper helper = new RecomDBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        
        int output=0;
        Cursor c=db.rawQuery("SELECT MAX(" + APP_ID_TAG + ") FROM " + EXA_PACKAGES_TABLE + ";", null);
        c.moveToFirst();
        if(c.getCount()>0)
        {
            output=c.getInt(0);
        }
        c.close();
        helper.close();
        db.close();
        
        return output;
    }

    /**
     * Loads every app in ExaAppPackages together with its concept map. This issues one extra query
     * per app. A phrase that appears twice for the same app keeps the relevance of the last row
     * read.
     */
    public static List<AppRank> getAppList(Context context)
    {
        RecomDBHelper helper = new RecomDBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<AppRank> rank=new LinkedList<AppRank>();
        
        Cursor c=db.rawQuery("SELECT " + APP_ID_TAG + " FROM " + EXA_PACKAGES_TABLE + ";", null);
        
        AppRank appRank;
        Cursor app;
        while(c.moveToNext())
        {
            appRank=new AppRank(c.getInt(0));
            // AppId comes straight from the database as an int, so concatenating it into the SQL
            // cannot change the query's shape.
            app=db.rawQuery("SELECT " + PHRASE_TAG + ", " + RELEVANCE_TAG + " FROM " + EXA_CONCEPTS_TABLE + " WHERE " + APP_ID_TAG + "=" + appRank.AppId, null);
            
            while(app.moveToNext())
            {
                appRank.contepts.put(app.getString(0), app.getFloat(1));
            }
            app.close();
            rank.add(appRank);
        }
        c.close();
        helper.close();
        return rank;
    }

    public static void insert(Context context, String table, ContentValues vals) {
        RecomDBHelper helper = new RecomDBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        db.insert(table, null, vals);
        helper.close();
    }

    /**
     * A null array does nothing and never opens the database. Otherwise each ContentValues is
     * inserted as its own row into the given table.
     */
    public static void insert(Context context, String  table, ContentValues[] vals)
    {
        if(vals!=null)
        {
            RecomDBHelper helper = new RecomDBHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            
            for(ContentValues cv:vals)
            {
                db.insert(table, null, cv);
            }
            
            helper.close();
        }
    }

    /**
     * Adds up each phrase's relevance across all given packages. For example, "chess" with 0.4 in
     * one package and 0.3 in another ends as 0.7. An empty list gives an empty map.
     */
    public static HashMap<String,Float> getUserConcepts(Context context, List<String> packages)
    {
        RecomDBHelper helper = new RecomDBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        HashMap<String, Float> map = new HashMap<String, Float>();
        Float value;

        for (String pkg : packages) {
            // The package is passed as a bound argument rather than concatenated into the SQL.
            Cursor c = db.rawQuery(
                    "SELECT " + PHRASE_TAG + ", " + RELEVANCE_TAG + " FROM " + USE_CONCEPTS_TABLE + " WHERE " + APP_PACKAGE_TAG + "=?",
                    new String[] { String.valueOf(pkg) });
            while(c.moveToNext())
            {
                value=map.get(c.getString(0));
                if(value==null)
                    value=c.getFloat(1);
                else
                    value+=c.getFloat(1);
                map.put(c.getString(0), value);
            }
            c.close();
        }
        helper.close();
        return map;
    }

    public static List<String> selectUserPackages(Context context)
    {
        RecomDBHelper helper = new RecomDBHelper(context);
        // GROUP BY returns each package that has user concepts exactly once.
        Cursor c=helper.getReadableDatabase().rawQuery("SELECT " + APP_PACKAGE_TAG + " FROM " + USE_CONCEPTS_TABLE + " GROUP BY " + APP_PACKAGE_TAG, null);
        List<String> outList=new LinkedList<String>();
        
        while(c.moveToNext())
        {
            outList.add(c.getString(0));
        }
        c.close();
        helper.close();
        return outList;
    }

    /**
     * The id must exist in ExaAppPackages. With no matching row the cursor is not on a row, and
     * getString throws.
     */
    public static String getPackageById(Context context, int id)
    {
        RecomDBHelper helper=new RecomDBHelper(context);
        SQLiteDatabase db=helper.getReadableDatabase();
        Cursor c=db.rawQuery("SELECT " + APP_PACKAGE_TAG + " FROM " + EXA_PACKAGES_TABLE + " WHERE " + APP_ID_TAG + "=" + id+";", null);
        String out;
        c.moveToFirst();
        out=c.getString(0);
        c.close();
        helper.close();
        return out;
    }
    
    
}
