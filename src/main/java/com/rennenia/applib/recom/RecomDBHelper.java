/*
 * Opens the "exawords.sqlite" database at version 1 through SQLiteAssetHelper, which copies it
 * from the app's assets on first use.
 */
package com.rennenia.applib.recom;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class RecomDBHelper extends SQLiteAssetHelper
{
    private static final String DATABASE_NAME = "exawords.sqlite";
    private static final int DATABASE_VERSION = 1;

    public RecomDBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
