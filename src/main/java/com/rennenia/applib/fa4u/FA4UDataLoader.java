package com.rennenia.applib.fa4u;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.Settings;

import java.util.List;

/**
 * Picks, on a background thread, one promoted app that is not installed yet, and hands a ready
 * dialog to onDialogLoaded.
 */
public abstract class FA4UDataLoader extends
        AsyncTask<Void, Void, FrontApp4You> {

    public static final String LAST_FA4U_INDEX = "last_fa4u_index";

    private Context context;
    private boolean display;

    public FA4UDataLoader(Context c, boolean displayAfterLoad) {
        context = c;
        display = displayAfterLoad;
    }

    @Override
    protected FrontApp4You doInBackground(Void... arg0) {
        FrontApp4You fa4u = null;
        int fa4uID = AppDescription.getIdFromPackage(context) + 4096;
        // The language is the first two letters of the locale, upper-cased, so locale "pl_PL"
        // gives "PL".
        String prefLang = context.getResources().getConfiguration().locale
                .toString().substring(0, 2).toUpperCase();
        int next_i = getPrefs().getInt(LAST_FA4U_INDEX, 0);
        int[] appList = A4UDatabase.getApps4Ulist(context, fa4uID, prefLang);
        List<ApplicationInfo> installedPackages = Settings
                .getInstalledPackages(context, PackageManager.GET_META_DATA);
        if (appList != null && appList.length > 0) {
            // Each listed entry is tried at most once per run, starting where the last run
            // stopped. The index wraps, so with 3 entries and a saved index of 3 the run starts at
            // 0.
            for (int i = 0; i < appList.length; i++) {
                if (next_i >= appList.length) {
                    next_i = 0;
                }
                // Entries are offset by 4096 like the list query, so an entry of 5 is fetched as
                // 4101.
                int id = appList[next_i] + 4096;
                fa4u = A4UDatabase.getFrontApp4You(context, id);
                next_i++;
                // Saved after every try, even a rejected one, so the next run continues after this
                // entry.
                getPrefs().edit().putInt(LAST_FA4U_INDEX, next_i).commit();
                if (verifyApp(installedPackages, fa4u)) {
                    return fa4u;
                }
            }
        }
        // Reached when the list is missing or empty, or every entry is null or installed. The
        // result is null if the default app is installed too.
        fa4u = AppLibConfig.getInstance(context)
                .getNextDefaultFrontApp4You(context);
        if (!verifyApp(installedPackages, fa4u)) {
            fa4u = null;
        }

        return fa4u;
    }

    private SharedPreferences prefs;

    /**
     * Loaded once and reused, so each commit in the loop does not fetch the preferences again.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = Settings.getPrefs(context);
        }
        return prefs;

    }

    // True only when the advertised app is not installed yet
    private boolean verifyApp(List<ApplicationInfo> installedPackages,
            FrontApp4You app) {
        if (app == null) {
            return false;
        }
        for (ApplicationInfo packageInfo : installedPackages) {
            if (packageInfo.packageName.equals(app.getPackageName())) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(FrontApp4You result) {
        // On a null result no dialog is built and onDialogLoaded is never called.
        if (result != null) {
            onDialogLoaded(new FrontApp4YouDialog(context, result), display);
        }
        super.onPostExecute(result);
    }
    public abstract void onDialogLoaded(FrontApp4YouDialog fa4u, boolean display);
}
