/*
 * Refreshes a local database of app concepts from a server, builds a list of recommended apps, and
 * hands that list to A4UDownloader. onHandleIntent first pulls new catalogue concepts. It then
 * reads the user's non-system packages, newest first, and picks a method number that is kept in
 * preferences. Profile methods take a subset of those packages, fetch concepts for any not yet
 * stored, score each catalogue app by its concept overlap, and keep positive-scoring apps outside
 * the subset. Method 0, or a package list too small for a profile, instead draws up to ten
 * catalogue apps at random. The result is saved as one concatenated ID string, reported through
 * RecomReport, and that stored string is passed to the downloader.
 */
package com.rennenia.applib.recom;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.a4u.JSONParser;
import com.rennenia.applib.logic.Settings;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, onHandleIntent runs on a worker thread and handles queued intents one at a
 * time, so the network and database calls below stay off the UI thread.
 */
public class RecomUpdater extends IntentService {

    /**
     *
     *
     * 0 - random, draw 10 apps from apps list
     *
     * 1 - recommend from users' 15 first installed apps,
     * 2 - recommend from users' 15 random apps
     * 3 - recommend from users' 15 last installed apps
     *
     * 4 - recommend from users' 10 first installed apps,
     * 5 - recommend from users' 10 random apps
     * 6 - recommend from users' 10 last installed apps
     *
     * 7 - recommend from users' 5 first installed apps,
     * 8 - recommend from users' 5 random apps
     * 9 - recommend from users' 5 last installed apps
     *
     */

    public static final int METHOD_RANDOM = 0;
    public static final int METHOD_FIRST_15 = 1;
    public static final int METHOD_RANDOM_15 = 2;
    public static final int METHOD_LASTEST_15 = 3;
    public static final int METHOD_FIRST_10 = 4;
    public static final int METHOD_RANDOM_10 = 5;
    public static final int METHOD_LASTEST_10 = 6;
    public static final int METHOD_FIRST_5 = 7;
    public static final int METHOD_RANDOM_5 = 8;
    public static final int METHOD_LASTEST_5 = 9;

    /**
     * Queried by updateExaConcepts, with the highest local catalogue app ID sent as 'last_id'.
     */
    public static final String updateExaConcepstURL = "https://api.example/recom/update_exa_db.php";
    /**
     * Queried by askForConcepts, with one package name sent as 'Package'.
     */
    public static final String askForConceptsURL = "https://api.example/recom/get_concepts.php";
    /**
     * Preferences key for the chosen method number; once written, later runs read it back instead
     * of drawing a new one.
     */
    private static final String METHOD_TAG = "method";
    /**
     * Cached preferences, filled on first use by getPrefs.
     */
    private SharedPreferences prefs;

    public RecomUpdater() {
        super("RecomUpdater Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long endTime = -1L;
        long startTime = System.currentTimeMillis();

        // Runs before the scoring so that rows added on the server since the last run take part in
        // it. A null reply or a JSON error leaves the stored rows unchanged, and the run goes on.
        updateExaConcepts();

        List<String> allAppsPackages = getAppPackages();
        List<String> apps = null;

        Random rand = new Random();
        int method;
        if (getPrefs().contains(METHOD_TAG)) {
            method = getPrefs().getInt(METHOD_TAG, METHOD_RANDOM);
        } else {
            // nextInt(10) yields 0 to 9, one of the ten methods listed above.
            method = rand.nextInt(10);
        }

        // Storing the method, whether it was read or just drawn, fixes it for every later run.
        getPrefs().edit().putInt(METHOD_TAG, method).commit();

        // with fewer than five user apps there is no profile: the random method is used
        if (method > METHOD_RANDOM && (apps = getAppsForProfile(allAppsPackages, method)) != null) {

            // Scoring only happens if every missing package's concepts were fetched. Otherwise
            // nothing new is stored, and the downloader below receives the list saved by an
            // earlier run.
            if (updateUserConcepts(apps)) {
                // rank apps

                HashMap<String, Float> userProfile = RecomDB.getUserConcepts(this, apps);
                // Each AppRank has a concept-to-weight map in contepts and a rank that the loop
                // below adds to.
                List<AppRank> rank = RecomDB.getAppList(this);

                for (AppRank r : rank) {
                    // retainAll on the key set removes, from the AppRank's own map, each concept
                    // the profile lacks, so the sum below is a dot product over shared concepts.
                    // Example: contepts {a:0.5, b:0.2} and profile {a:2, c:1} keep only a, adding
                    // 0.5 × 2 = 1.0 to rank.
                    r.contepts.keySet().retainAll(userProfile.keySet());
                    if (r.contepts.size() > 0) {
                        for (String key : r.contepts.keySet()) {
                            r.rank += r.contepts.get(key) * userProfile.get(key);
                        }
                    }
                }

                // Highest rank first; list4U below keeps this order.
                Collections.sort(rank, new AppRankComparator());

                // The timing covers the concept refresh, the package scan, the concept fetches and
                // the scoring, but not the list building below.
                endTime = System.currentTimeMillis();

                long executionTime = (endTime - startTime);

                int found_to_rank = 0;
                int found_not_installed = 0;
                float maxRank = 0;
                float minRank = 0;
                float avgRank = 0;
                float tempSum = 0f;

                LinkedList<AppRank> list4U = new LinkedList<>();

                for (AppRank r : rank) {
                    // Only positive ranks count; an app sharing no concept with the profile gains
                    // nothing from the loop above.
                    if (r.rank > 0) {
                        String packg = RecomDB.getPackageById(this, r.AppId);
                        // Apps that belong to the profile subset are left out of both the
                        // recommendations and the rank statistics.
                        if (!apps.contains(packg)){
                            tempSum += r.rank;
                            list4U.add(r);
                            ++found_to_rank;
                            // A minRank of 0 means unset, and since only positive ranks reach this
                            // line, the first one replaces it. With ranks 3, 2, 1 the result is
                            // min 1 and max 3.
                            if (minRank == 0 || (minRank > r.rank)) {
                                minRank = r.rank;
                            }

                            if (maxRank < r.rank) {
                                maxRank = r.rank;
                            }
                        }

                        // Counted for each positive-ranked app whose package is not in
                        // allAppsPackages, independently of the profile check above.
                        if (!allAppsPackages.contains(packg)) {
                            ++found_not_installed;
                        }
                    }
                }

                // The empty case avoids a division by zero; the average is taken over list4U only.
                avgRank = list4U.isEmpty() ? 0 : tempSum / list4U.size();

                // The originally chosen method is stored and reported even when getAppsForProfile
                // shrank the subset. For example, method 2 with 12 packages draws 10 apps but is
                // still recorded as 2.
                putApps4UList(method, list4U);
                RecomReport rr = new RecomReport(method, found_to_rank, found_not_installed, executionTime, maxRank, avgRank, minRank, list4U);
                rr.send();
            }
            // rank generation
        } else { // random method

            LinkedList<AppRank> list4U = new LinkedList<>();
            List<AppRank> rank = RecomDB.getAppList(this);
            // Removing each pick from the fetched list means no app is drawn twice. If the list
            // holds fewer than ten entries, all of them are taken in random order.
            for (int i = 0; i < 10 && !rank.isEmpty(); ++i) {
                AppRank r = rank.remove(rand.nextInt(rank.size()));
                list4U.add(r);
            }

            endTime = System.currentTimeMillis();
            long executionTime = (endTime - startTime);
            int found_not_installed = 0;

            for (AppRank r : list4U) {
                String packg = RecomDB.getPackageById(this, r.AppId);
                if (!allAppsPackages.contains(packg)) {
                    ++found_not_installed;
                }
            }

            putApps4UList(METHOD_RANDOM, list4U);

            // No scoring happens on this path, so the rank statistics are zero and no list is
            // attached to the report.
            RecomReport rr = new RecomReport(METHOD_RANDOM, 0, found_not_installed, executionTime, 0, 0, 0, null);
            rr.send();
        }

        // Reads back whatever list is stored. It is this run's list only if putApps4UList wrote a
        // non-empty one; if none was ever stored, the default is passed.
        String recomString = getPrefs().getString("APPSFORYOULIST", "");
        Intent a4uIntent = new Intent(this, A4UDownloader.class).putExtra("GENERATED_RECOM", recomString);
        startService(a4uIntent);
    }

    /**
     * Fetches catalogue concept rows newer than the highest local app ID and stores them in two
     * tables: one package row per distinct AppId in ExaAppPackages, and one phrase row per array
     * entry in ExaAppConcepts.
     */
    private void updateExaConcepts(){
        int lastExaApp = RecomDB.getLastAppId(this);
        JSONParser jParser = new JSONParser();

        JSONObject json = jParser.getJSONFromUrl(updateExaConcepstURL,new String[] {"last_id"}, new String[] {""+lastExaApp});
        if (json != null) {
            if (json.has("con")) {
                try {
                    JSONArray phrs = json.getJSONArray("con");
                    HashMap<String, ContentValues> tmpAppConMap = new HashMap<>();
                    ContentValues[] phras = new ContentValues[phrs.length()];
                    for (int i = 0; i < phrs.length(); ++i) {
                        JSONObject rObj = phrs.getJSONObject(i);
                        // The map keeps only the first package row seen for each AppId, so an app
                        // with three phrases yields one package row and three concept rows.
                        if (!tmpAppConMap.containsKey(rObj.getString("AppId"))) {
                            ContentValues tmpPkg = new ContentValues(2);
                            tmpPkg.put("AppId",rObj.getString("AppId"));
                            tmpPkg.put("AppPackage",rObj.getString("AppPackage"));
                            tmpAppConMap.put(rObj.getString("AppId"), tmpPkg);
                        }

                        phras[i] = new ContentValues(2);
                        phras[i].put("AppId",rObj.getString("AppId"));
                        phras[i].put("Phrase",rObj.getString("Phrase"));
                        phras[i].put("Relevance", Float.parseFloat(rObj.getString("Relevance")));
                    }

                    ContentValues[] outPkgs = new ContentValues[tmpAppConMap.size()];
                    tmpAppConMap.values().toArray(outPkgs);
                    // Both inserts run only after the whole array is parsed, so a JSONException
                    // part-way through leaves both tables unchanged.
                    RecomDB.insert(this, "ExaAppPackages", outPkgs);
                    RecomDB.insert(this, "ExaAppConcepts", phras);
                } catch (JSONException ex) {
                }
            }
        }
    }

    /**
     * Returns false if any package needed fetching and askForConcepts gave false for it; the loop
     * still asks for the remaining packages. A null list returns true without any request.
     */
    private boolean updateUserConcepts(List<String> apps) {
        boolean out = true;

        if (apps != null) {
            List<String> toAsk = RecomDB.selectUserPackages(this);
            List<String> l = new LinkedList<>(apps);
            // Packages whose concepts are already stored are not requested again.
            if (toAsk.size() > 0)
                l.removeAll(toAsk);

            for (String s : l) {
                if (!askForConcepts(s)) out = false;
            }
        }

        return out;
    }

    /**
     * Fetches one package's concepts into UserConcepts. Only a 'no_req' reply gives false; a null
     * reply, a reply without 'con', or a parse error still return true, and a parse error stores
     * none of that package's rows.
     */
    private boolean askForConcepts(String packg) {

        JSONParser jParser = new JSONParser();

        JSONObject json = jParser.getJSONFromUrl(askForConceptsURL,new String[] {"Package"}, new String[] {""+packg});
        if (json != null) {
            if (json.has("no_req")) {
                return false;
            }

            if (json.has("con")) {
                try {
                    JSONArray phrs = json.getJSONArray("con");
                    ContentValues[] phras = new ContentValues[phrs.length()];
                    for (int i = 0; i < phrs.length(); ++i) {
                        JSONObject rObj = phrs.getJSONObject(i);

                        phras[i] = new ContentValues(3);
                        phras[i].put("AppPackage",packg);
                        phras[i].put("Phrase",rObj.getString("Phrase"));
                        phras[i].put("Relevance", Float.parseFloat(rObj.getString("Relevance")));
                    }

                    RecomDB.insert(this, "UserConcepts", phras);
                } catch (JSONException ex) {
                    Log.d("Exception ex", "exce: "+ex.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Shrinks the method's subset size to fit the package count while keeping its first, random or
     * latest kind. Under 5 packages gives method 0, for which getSubList returns null. With 5 to 9
     * packages every profile method becomes 7 to 9 (five apps); with 10 to 14, methods 1 to 3
     * become 4 to 6 (ten apps). Example: 12 packages and method 3 give 6, the ten newest.
     */
    private List<String> getAppsForProfile(List<String> allAppsPackages, int method) {
        int local_method = method;

        if (local_method > 0) {
            if (allAppsPackages.size() < 5) {
                local_method = METHOD_RANDOM;
            } else if (allAppsPackages.size() < 10 && local_method > 0) {
                if (local_method < 4) {
                    local_method += 6;
                } else if (local_method < 7) {
                    local_method += 3;
                }
            } else if (allAppsPackages.size() < 15 && local_method < 4) {
                local_method += 3;
            }
        }
        return getSubList(allAppsPackages, local_method);
    }

    /**
     * Picks the subset from a newest-first list. 'FIRST' methods take the tail (the earliest
     * installs), 'LASTEST' methods take the head (the newest), and random methods draw distinct
     * entries by removing each pick. The list must hold at least as many packages as the method
     * needs, which getAppsForProfile ensures; any other method, including 0, returns null.
     */
    private List<String> getSubList(List<String> allAppsPackages, int method) {
        List<String> out = new LinkedList<>();

        // Working on a copy keeps the caller's list intact when random picks remove entries; the
        // subList results are views of this copy.
        LinkedList<String> l = new LinkedList<>(allAppsPackages);

        switch (method) {
            case METHOD_FIRST_15:
                out = l.subList(l.size() - 15, l.size());
                break;

            case METHOD_RANDOM_15:
                Random r = new Random();
                for (int i = 0, end=15; i < end;++i) {
                    int index = r.nextInt(l.size());
                    out.add(l.remove(index));
                }
                break;

            case METHOD_LASTEST_15:
                out = l.subList(0, 15);
                break;

            case METHOD_FIRST_10:
                out = l.subList(l.size() - 10, l.size());
                break;

            case METHOD_RANDOM_10:
                Random r2 = new Random();
                for (int i = 0, end=10; i < end;++i) {
                    int index = r2.nextInt(l.size());
                    out.add(l.remove(index));
                }
                break;

            case METHOD_LASTEST_10:
                out = l.subList(0, 10);
                break;

            case METHOD_FIRST_5:
                out = l.subList(l.size() - 5, l.size());
                break;

            case METHOD_RANDOM_5:
                Random r3 = new Random();
                for (int i = 0, end=5; i < end;++i) {
                    int index = r3.nextInt(l.size());
                    out.add(l.remove(index));
                }
                break;

            case METHOD_LASTEST_5:
                out = l.subList(0, 5);
                break;

            default:
                out = null;
        }
        return out;
    }

    /**
     * Keeps only packages without the system or updated-system flag and skips any whose
     * PackageInfo lookup fails. The rest are sorted by first install time and reduced to their
     * names.
     */
    private List<String> getAppPackages() {
        PackageManager packageManager = getPackageManager();
        List<String> allAppsPackages = null;

        List<ApplicationInfo> temp = Settings.getInstalledPackages(this, PackageManager.GET_META_DATA);
        List<PackageDescription> packgs = new LinkedList<>();

        for (ApplicationInfo apkinfo : temp) {
            if ((apkinfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (apkinfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                try {
                    packgs.add(new PackageDescription(apkinfo.packageName, packageManager.getPackageInfo(apkinfo.packageName, 0).firstInstallTime));
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        // newest installs first
        Collections.sort(packgs, new MyComparator());

        allAppsPackages = new LinkedList<>();

        Iterator<PackageDescription> it = packgs.iterator();
        while (it.hasNext()) {
            PackageDescription pd = it.next();
            allAppsPackages.add(pd.packg);
        }

        // with more than 30 apps, the 11 oldest installs are left out
        if (allAppsPackages.size() > 30) {
            // With 40 packages this keeps indexes 0 to 28, the 29 newest.
            return allAppsPackages.subList(0, allAppsPackages.size() - 11);
        }
        else {
            return allAppsPackages;
        }
    }

    /**
     * Pairs a package name with its first install time for sorting.
     */
    private class PackageDescription {
        String packg;
        long firstInstallTime;
        public PackageDescription(String p, long t) {
            packg = p;
            firstInstallTime = t;
        }
    }

    private class MyComparator implements Comparator<PackageDescription> {

        @Override
        public int compare(PackageDescription object1, PackageDescription object2) {
            // Returns 1 when object2 is newer, so later installs sort first. Comparing the values
            // directly, rather than subtracting longs, keeps the int result free of overflow.
            return object2.firstInstallTime > object1.firstInstallTime ? 1 : object2.firstInstallTime < object1.firstInstallTime ? -1 : 0;
        }
    }

    private class AppRankComparator implements Comparator<AppRank> {

        @Override
        public int compare(AppRank object1, AppRank object2) {
            // Same pattern applied to rank: higher ranks sort first, and equal ranks compare as 0.
            return object2.rank > object1.rank ? 1 : object2.rank < object1.rank ? -1 : 0;
        }
    }

    private SharedPreferences getPrefs() {
        // Loads the preferences once and reuses them on later calls.
        return prefs == null ? prefs = Settings.getPrefs(this) : prefs;
    }

    /**
     * Concatenates AppDescription.getID for each app in list order, with no separator, then stores
     * the string and the method in two separate commits. An empty list writes nothing and leaves
     * any earlier list in place.
     */
    private void putApps4UList(int method, List<AppRank> list4U) {
        if (list4U.size() > 0) {
            String s = "";

            for (AppRank r : list4U) {
                s += AppDescription.getID(r.AppId);
            }

            getPrefs().edit().putString("APPSFORYOULIST", s).commit();
            getPrefs().edit().putInt("APPSFORYOUMETHOD", method).commit();
        }
    }
}
