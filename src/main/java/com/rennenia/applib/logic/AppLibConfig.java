/*
 * Reads the host app's configuration from its own resources by name and supplies ad providers,
 * store links, billing settings and app-promotion settings to the rest of the library through a
 * lazily created singleton. Construction decides the store type once, checking the ISSAMSUNG
 * marker first, then ISAMAZON, else google, and starts resolving the country code when online. Ad
 * provider lookups prefer database entries chosen by country and unit pattern, and fall back to
 * resource values when nothing matches or the lookup throws. Missing resources are logged and
 * replaced by empty strings, defaults, null arrays or zero ids, so callers must cope with those
 * values.
 */
package com.rennenia.applib.logic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.a4u.JSONParser;
import com.rennenia.applib.fa4u.FrontApp4You;

public class AppLibConfig {

    /**
     * Matches unit ids made of ca-app-pub- followed by 16 digits, a slash and 10 digits; AM
     * providers whose pubid fails this pattern are skipped.
     */
    private final String ADMOB_UNIT_PATTERN = "ca\\-app\\-pub\\-\\d{16}\\/\\d{10}";
    private final String ADMOB_RES_TAG = "applib_admob_unit_id";
    private final String INTERSTITIAL_RES_TAG = "applib_interstitial_id";
    private final String GOOGLE_PLAY_LINK_TAG = "applib_google_play_link";
    private final String DEVELOPER_EMAIL_TAG = "applib_developer_email";
    private final String SAMSUNG_APPS_LINK_TAG = "applib_samsung_apps_link";
    private final String APPSTORE_LINK_TAG = "applib_appstore_link";
    private final String WINDOWS_PHONE_LINK_TAG = "applib_winphone_link";
    private final String MARKET_LINK_RES_TAG = "applib_app_market_link";
    private final String PUBLIC_KEY_TAG = "applib_app_rsa";
    private final String ADBLOCK_TAG = "applib_app_adblock";
    private final String PREMIUM_TAG = "applib_app_premium";
    private final String PREMIUM_PROMO_TAG = "applib_app_premium_promo";
    private final String ISSAMSUNG = "applib_is_samsung_app";
    private final String SAMSUNG_ADBLOCK_GROUP_ID_TAG = "applib_samsung_adblock_group_id";
    private final String SAMSUNG_ADBLOCK_ITEM_ID_TAG = "applib_samsung_adblock_item_id";
    private final String ISAMAZON = "applib_is_amazon_app";
    private final String A4U_APPS_NAMES_TAG = "applib_app4u_names";
    private final String A4U_APPS_DESCS_TAG = "applib_app4u_descs";
    private final String A4U_APPS_LINKS_TAG = "applib_app4u_links";
    private final String A4U_APPS_ICONS_TAG = "applib_app4u_icons";
    private final String FA4U_AD_ID_TAG = "applib_frontapp4u_ids";
    private final String FA4U_AD_LINK_TAG = "applib_frontapp4u_links";
    private final String FA4U_AD_IMGS_TAG = "applib_frontapp4u_imgs";
    /**
     * Preferences key holding the index of the next front-app entry to show.
     */
    private final String FA4U_AD_ROTATOR_TAG = "ad_rotatror_index";
    public static final byte APP_TYPE_GOOGLE = 0;
    public static final byte APP_TYPE_SAMSUNG = 1;
    public static final byte APP_TYPE_AMAZON = 2; 
    private static final String TAG = "AppLib Config Loader";
    private static AppLibConfig instance = null;
    private Context mContext;
    private boolean debug = true;
    /**
     * Stays -1 only until initAppType runs in the constructor; afterwards it holds one of the
     * three APP_TYPE values.
     */
    private byte appType = -1;
    /**
     * Volatile because CountryFromIP writes it from a background thread while the getters read it
     * on the caller's thread.
     */
    private volatile String countryCode;

    /**
     * Creates the instance on the first call and returns that same instance on every later call,
     * ignoring any later context, so the first context passed serves all resource lookups.
     */
    public static AppLibConfig getInstance(Context context) {
        if (instance != null) {
            return instance;

        } else {
            instance = new AppLibConfig(context);
            return instance;
        }
    }

    private AppLibConfig(Context context) {
        mContext = context;
        // The country is only resolved here when the device is online; otherwise it stays null
        // until getCountry is called directly, and ad provider selection treats null as no
        // country.
        if (Settings.isOnline(context)) {
            getCountry();
        }
        initAppType();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public byte getAppType() {
        return appType;
    }

    public String appName() {
        int stringId = mContext.getApplicationInfo().labelRes;
        return mContext.getString(stringId);
    }

    /**
     * Picks the banner provider in three steps. First, for a country code containing pl, it takes
     * the first VM entry. Otherwise, or if there is none, it takes the first AM entry whose pubid
     * matches ADMOB_UNIT_PATTERN. Failing both, it builds an AM/BA provider from the string
     * resource with 10000. For example, countryCode PL lowercases to pl, so a VM entry wins even
     * when a valid AM entry comes before it.
     */
    public AdProvider getBannerProvider() {
        try {
            AdProvider[] prov = A4UDatabase.getBannerProviders(mContext);
            if (prov != null) {
                if (countryCode != null && countryCode.toLowerCase().contains("pl")) {
                    for (AdProvider r : prov) {
                        if (r.prov.equals("VM")) {
                            return r;
                        }
                    }
                }
                for (AdProvider r : prov) {
                    if (r.prov.equals("AM") && r.pubid.matches(ADMOB_UNIT_PATTERN)) {
                        return r;
                    }
                }
            }
        } catch (Exception e) {

        }
        String AMidFromXML = loadString(ADMOB_RES_TAG, "Admob banner Id");
        return new AdProvider("AM", "BA", AMidFromXML, 10000);
    }

    /**
     * Uses the same selection order as getBannerProvider on the interstitial provider list, with
     * the fallback typed IN and read from the interstitial resource.
     */
    public AdProvider getInterstitialProvider() {
        try {
            AdProvider[] prov = A4UDatabase.getInterstitialProviders(mContext);
            if (prov != null) {
                if (countryCode != null && countryCode.toLowerCase().contains("pl")) {
                    for (AdProvider r : prov) {
                        if (r.prov.equals("VM")) {
                            return r;
                        }
                    }
                }
                for (AdProvider r : prov) {
                    if (r.prov.equals("AM") && r.pubid.matches(ADMOB_UNIT_PATTERN)) {
                        return r;
                    }
                }
            }
        } catch (Exception e) {

        }
        String AMidFromXML = loadString(INTERSTITIAL_RES_TAG, "Admob banner Id");
        return new AdProvider("AM", "IN", AMidFromXML, 10000);
    }

    public String getGooglePlayLink() {
        // Falls back to nolink when the resource is missing, so callers must check for that text
        // rather than for null.
        return loadString(GOOGLE_PLAY_LINK_TAG, "Google Play link", "nolink");
    }

    public String getDeveloperEmail() {
        return loadString(DEVELOPER_EMAIL_TAG, "Developer email", "support@mail.example");
    }

    public String getSamsungAppsLink() {
        return loadString(SAMSUNG_APPS_LINK_TAG, "Samsung Apps link", "nolink");
    }

    public String getAppStoreLink() {
        return loadString(APPSTORE_LINK_TAG, "AppStore link", "nolink");
    }

    public String getWindowsPhoneLink() {
        return loadString(WINDOWS_PHONE_LINK_TAG, "Windows Phone link", "nolink");
    }

    public String getMarketLink() {
        return loadString(MARKET_LINK_RES_TAG, "Market link");
    }

    public String getGooglePlusLink() {
        // For the google store type the link is built from the package name, so package x.y gives
        // a details URL ending in id=x.y; the other types use a bundled string.
        if (appType == APP_TYPE_GOOGLE) {
            return "https://market.android.com/details?id=" + mContext.getPackageName();
        }
        return mContext.getString(R.string.default_google_plus_link);
    }

    public String getSamsungAdblockGroupID() {
        return loadString(SAMSUNG_ADBLOCK_GROUP_ID_TAG, "Samsung IAP Adblock group ID");
    }

    public String getSamsungAdblockItemID() {
        return loadString(SAMSUNG_ADBLOCK_ITEM_ID_TAG, "Samsung IAP Adblock item ID");
    }

    public int getAppIconID() {
        try {
            // Returns -1 only when the package manager cannot find this app's own package.
            return mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            logError("App Icon not found exception. Please add icon to your app or/and overide method com.rennenia.applib.activity.BaseActivity.getAppIconID");
        }
        return -1;
    }

    public String getMarketUri() {
        // Any type other than SAMSUNG or AMAZON, including GOOGLE, falls through to the default
        // market link.
        return mContext.getString(appType == APP_TYPE_SAMSUNG ? R.string.samsung_exa_apps : (appType == APP_TYPE_AMAZON ? R.string.other_amazon_apps
                : R.string.applib_exa_marketlink));
    }

    public int getBannerResID() {
        return appType == APP_TYPE_SAMSUNG ? R.drawable.samsung_exa : (appType == APP_TYPE_AMAZON ? R.drawable.amazon_exa_banner : R.drawable.banner);
    }
    
    public BillingConfig getBillingConfig(){
        // A new BillingConfiguration is built on every call, so its resources are reread each
        // time.
        return new BillingConfiguration();
    }

    public AppsForYouConfig getAppsForYouConfig(){
        return new App4UInitConf();
    }
    
    /**
     * Rotates through the front-app entries across calls by storing the next index in preferences.
     * With three entries, stored values 0, 1 and 2 show entries 0, 1 and 2 and store 1, 2 and 3;
     * the next call reads 3, wraps to 0 and stores 1. Returns null when any of the three arrays is
     * missing, empty or a different length from the others.
     */
    public FrontApp4You getNextDefaultFrontApp4You(Context context) {
        String[] pkgs = loadStringArray(FA4U_AD_ID_TAG, "IDs for FrontApps4You");
        String[] links = loadStringArray(FA4U_AD_LINK_TAG, "Links for FrontApps4You");
        String[] icons = loadStringArray(FA4U_AD_IMGS_TAG, "Icons for FrontApps4You");
        FrontApp4You app = null;
        if (links != null && icons != null && pkgs != null && links.length == icons.length
                && links.length == pkgs.length && links.length != 0) {
            int id = Settings.getPrefs(context).getInt(FA4U_AD_ROTATOR_TAG, 0);
            // Wraps the index when it has run past the end, which also covers arrays that have
            // shrunk since the index was stored.
            if (id >= links.length) {
                id = 0;
            }
            int resID = loadDrawableID(icons[id], "Icon " + icons[id] + " from FrontApps4You config");
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resID);
            // A bitmap that fails to decode is only logged; the entry is still returned, with a
            // null image.
            if (bmp == null) {
                AppLibConfig.logWarn("Failed to load Icon " + icons[id] + " from FrontApps4You config");
            }
            // commit writes synchronously, so the next call already sees the advanced index.
            Settings.getPrefs(context).edit().putInt(FA4U_AD_ROTATOR_TAG, id + 1).commit();
            app = new FrontApp4You(pkgs[id], links[id], bmp);
        } else {
            AppLibConfig.logWarn("WRONG FrontApps4You Config");
        }
        return app;
    }

    public boolean isSamsungApp() {
        // True whenever a string resource with this name exists, whatever its value, since
        // getIdentifier returns 0 only when it does not.
        return mContext.getResources().getIdentifier(ISSAMSUNG, "string", mContext.getPackageName()) != 0;
    }

    public boolean isAmazonApp() {
        return mContext.getResources().getIdentifier(ISAMAZON, "string", mContext.getPackageName()) != 0;
    }

    public void logDebug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void logError(String msg) {
        Log.e(TAG, "AppLib Error: " + msg);
    }

    public static void logStringNotFound(String resTag, String resDesc) {
        logError(resDesc + " not found. Please add <string name=\"" + resTag + "\">YOUR VALUE<string> into \"applib.xml\" in your resources or override method");
    }

    public static void logStringArrayNotFound(String resTag, String resDesc) {
        logError(resDesc + " not found. Please add <string-array name=\"" + resTag + "\"><item>YOUR VALUE</item><string> into \"applib.xml\" in your resources or override method");
    }

    public static void logDrawableIDNotFound(String resTag, String resDesc) {
        logError(resDesc + " not found. Please add drawable named \"" + resTag + "\" into your resources or override method");
    }

    public static void logWarn(String msg) {
        Log.w(TAG, "AppLib Warning: " + msg);
    }

    private int loadDrawableID(String tag, String resDesc) {
        // A missing drawable comes back from getIdentifier as 0, the same value this method uses
        // for failure.
        int id = 0;
        try {
            return mContext.getResources().getIdentifier(tag, "drawable", mContext.getPackageName());
        } catch (Resources.NotFoundException e) {
            logDrawableIDNotFound(tag, resDesc);
        }
        return id;
    }

    private String loadString(String tag, String resDesc) {
        // Stays empty when the string cannot be resolved, so callers get an empty string instead
        // of null.
        String value = "";
        try {
            value = mContext.getString(mContext.getResources().getIdentifier(tag, "string", mContext.getPackageName()));
        } catch (Resources.NotFoundException e) {
            logStringNotFound(tag, resDesc);
        }
        return value;
    }

    private String loadString(String tag, String resDesc, String defValue) {
        try {
            // defValue is only replaced when the lookup succeeds; a failed lookup is logged and
            // the caller's default is returned.
            defValue = mContext.getString(mContext.getResources().getIdentifier(tag, "string", mContext.getPackageName()));
        } catch (Resources.NotFoundException e) {
            logStringNotFound(tag, resDesc);
        }
        return defValue;
    }

    private String[] loadStringArray(String tag, String resDesc) {
        try {
            // Returns null after logging when the array cannot be resolved;
            // getNextDefaultFrontApp4You checks for null before using the result.
            return mContext.getResources().getStringArray(mContext.getResources().getIdentifier(tag, "array", mContext.getPackageName()));
        } catch (Resources.NotFoundException e) {
            logStringArrayNotFound(tag, resDesc);
        }
        return null;
    }

    private void initAppType() {
        // The ISSAMSUNG marker is checked first, so an app declaring both markers is treated as
        // APP_TYPE_SAMSUNG.
        if (isSamsungApp()) {
            appType = APP_TYPE_SAMSUNG;
        } else if (isAmazonApp()) {
            appType = APP_TYPE_AMAZON;
        } else {
            appType = APP_TYPE_GOOGLE;
        }
    }

    /**
     * Resolves the country only while the stored code is null or shorter than two characters,
     * trying the network country first. When that is unavailable, it stores EN at once and starts
     * CountryFromIP, which may overwrite it later. Because EN already has two characters, later
     * calls return it without another lookup, so callers may see EN first and then the looked-up
     * code.
     */
    public String getCountry() {
        if (countryCode == null || countryCode.length() < 2) {
            String code = "";
            TelephonyManager teleMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (teleMgr != null) {
                code = teleMgr.getNetworkCountryIso();
            }
            if (code == null || code.length() < 2) {
                // Fallback until the IP lookup answers
                countryCode = "EN";
                new CountryFromIP().execute();
            } else {
                countryCode = code;
            }
        }
        return countryCode;
    }

    /**
     * Fetches the country code from an IP lookup service on a background thread and stores it only
     * when it has at least two characters; any failure leaves the current value in place.
     */
    private class CountryFromIP extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String code = new JSONParser().getJSONFromUrl("http://ip-api.com/json").getString("countryCode");
                if (code != null && code.length() > 1) {
                    countryCode = code;
                }
            } catch (Exception e) {

            }
            return null;
        }
    }
    private class BillingConfiguration implements BillingConfig{
        /**
         * Each value is read once in the constructor, and a missing resource leaves an empty
         * string.
         */
        private String rsa = "", adblock = "", premium = "", premiumPromo;

        public BillingConfiguration(){
            rsa = loadString(PUBLIC_KEY_TAG, "App Public Key for Billing");
            adblock = loadString(ADBLOCK_TAG, "Adblock id for Billing");
            premium = loadString(PREMIUM_TAG, "Premium id for Billing");
            premiumPromo = loadString(PREMIUM_PROMO_TAG, "Premium Promo id for Billing");
        }
        @Override
        public String getPublicKey() {
            return rsa;
        }

        @Override
        public String getAdBlockSKU() {
            return adblock;
        }

        @Override
        public String getPremiumVersionSKU() {
            return premium;
        }

        @Override
        public String getPremiumVersionPromoSKU() {
            return premiumPromo;
        }
    }
    
    /**
     * Loads the app lists once when built and turns the icon names into drawable ids, with 0 for
     * names that do not resolve.
     */
    private class App4UInitConf implements AppsForYouConfig{

        private String [] appNames, appDescrs, appLinks;
        private int[] iconIDs;
        public App4UInitConf(){
            appNames = loadStringArray(A4U_APPS_NAMES_TAG, "App4You Apps Names");
            appDescrs = loadStringArray(A4U_APPS_DESCS_TAG, "App4You Apps Descriptions");
            appLinks = loadStringArray(A4U_APPS_LINKS_TAG, "App4You Apps Links");
            String[] tmpICN = loadStringArray(A4U_APPS_ICONS_TAG, "App4You Apps Icons files names");
            // Without the icon array, iconIDs stays null; otherwise it holds one id per icon name,
            // and its length need not match the other arrays.
            if(tmpICN != null){
                iconIDs = new int[tmpICN.length];
                for(int i = 0;i<iconIDs.length;i++){
                    iconIDs[i] = loadDrawableID(tmpICN[i], "Apps4You App icon drawables");
                }
            }
        }
        @Override
        public String[] getAppsNames() {
            return appNames;
        }

        @Override
        public String[] getAppsDescriptions() {
            return appDescrs;
        }

        @Override
        public String[] getAppsLinks() {
            return appLinks;
        }

        @Override
        public int[] getAppsIconIDs() {
            return iconIDs;
        }
        
    }
}
