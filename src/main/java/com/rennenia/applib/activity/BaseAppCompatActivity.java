/*
 * Base activity that wraps a subclass's content in a shared shell layout holding a splash image, a
 * side-menu drawer, an ad banner slot and the content area. Around the activity lifecycle it also
 * runs in-app billing, banner and interstitial ads, background sound, game sign-in and periodic
 * server-driven updates. Subclasses call one of the onCreate overloads with a bit mask of runtime
 * features, and each optional behaviour runs only when its bit is set; several also need a bit in
 * server_features, which is re-read from preferences on start and when a config-updated broadcast
 * arrives. For launcher starts with a splash, appLibOnCreate (receiver, billing, side menu) runs
 * from timed Handler posts, so that setup can finish after the subclass onCreate has returned. The
 * stop_sound flag is shared by the lifecycle callbacks: actions that take the user elsewhere clear
 * it so pause and stop keep background sound playing, and restart, start and resume set it again.
 */
package com.rennenia.applib.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.BaseApplication;
import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.dialog.A4UDialog;
import com.rennenia.applib.fa4u.FA4UDataLoader;
import com.rennenia.applib.fa4u.FrontApp4YouDialog;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.AppsForYouConfig;
import com.rennenia.applib.logic.BillingConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.ActionReport;
import com.rennenia.applib.recom.RecomUpdater;
import com.rennenia.applib.sidemenu.ApplibSideMenuAdapter;
import com.rennenia.applib.sidemenu.ApplibSideMenuHeader;
import com.rennenia.applib.sidemenu.ApplibSideMenuHeaderViewHolder;
import com.rennenia.applib.sidemenu.ApplibSideMenuItem;
import com.rennenia.applib.utils.LocaleUtils;
import com.rennenia.applib.utils.SkuDetails;
import com.rennenia.games.basegameutils.GameHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusOneButton;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnIapBindListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
import com.dalvavel.adsdk.AdDisplay;
import com.dalvavel.adsdk.SetAdSize;
import com.dalvavel.adsdk.splashscreen.DalvavelError;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreen;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Subclasses must create through one of the onCreate overloads and only then call setContentView,
 * because the overloads install the shell layout whose content container setContentView fills.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Side-menu item ids. They are the keys in the SparseArray from onCreateSideMenuList and the
     * values passed to onSideMenuItemClicked, where remove-ads, other-apps and share have built-in
     * actions.
     */
    public static final int SIDEMENU_ELEM_SETTINGS = 1000;
    public static final int SIDEMENU_ELEM_REMOVE_ADS = 1100;
    public static final int SIDEMENU_ELEM_OTHERAPPS = 1200;
    public static final int SIDEMENU_ELEM_SHARE = 1300;
    public static final int SIDEMENU_ELEM_ABOUT_US = 1400;
    /**
     * Request codes used when starting the +1 and undo intents; onActivityResult matches them to
     * call onGooglePlusClicked.
     */
    protected static final int GOOGLE_PLUS_ONE_PLUS_REQUEST_CODE = 986;
    protected static final int GOOGLE_PLUS_UNDO_PLUS_REQUEST_CODE = 987;
    /**
     * Preference key holding the time, in epoch milliseconds, at which checkA4UandRecom last
     * started the A4U download service.
     */
    private static final String A4U_LAST_UPDATE_TIME = "a4uUptime";
    /**
     * A tenth of a day: 86,400,000 / 10 = 8,640,000 ms, or 2.4 hours; used when no "UpdateDelay"
     * preference is stored.
     */
    private static final long DEFAULT_A4U_UPDATE_DELAY = 86400000l / 10;
    protected static final String TAG = "Applib BaseActivity ";
    /**
     * Client masks stored in mRequestedClients and handed to the GameHelper constructor.
     */
    public static final int CLIENT_ALL = 15;
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;
    /**
     * Counter name given to Settings.countingTrigger by the interstitial overloads that take no
     * trigger name.
     */
    private static final String INTERSTITIAL_TAG = "APPLIB_INTERSTITIAL_TRIGGER";
    protected static final int DEFAULT_MAINSCREEN_FEATURES = 0x777;

    // Server Based features
    protected static final int SERVER_SETTING_FEATURE_AUTO_RECOM = 0x01;
    /**
     * Bits of server_features, the mask stored under the "Feat" preference; the isXEnabled checks
     * test them together with the runtime features mask and the ad-block state.
     */
    protected static final int SERVER_SETTING_FEATURE_A4U = 0x02;
    protected static final int SERVER_SETTING_FEATURE_FA4U = 0x04;
    protected static final int SERVER_SETTING_FEATURE_SPLASH = 0x08;
    protected static final int SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT = 0x010;
    protected static final int SERVER_SETTING_FEATURE_RATE_US_ALERT = 0x040;

    // Features activated at runtime
    protected static final int FEATURE_INIT_ADBANNER = 0x1;
    /**
     * Bits of the runtime features mask passed to onCreate and changed with enableFeature and
     * disableFeature; isFeatureEnabled requires every bit of its argument.
     */
    protected static final int FEATURE_GOOGLE_PLUS = 0x2;
    protected static final int FEATURE_IAP = 0x4;
    protected static final int FEATURE_REMOVE_ADS_ALERT = 0xC;
    protected static final int FEATURE_RATE_US_ALERT = 0x10;
    protected static final int FEATURE_A4U_ALERT = 0x20;
    protected static final int FEATURE_AUTOMATIC_RECOM = 0x80;
    protected static final int FEATURE_SERVER_UPDATE_A4U = 0x40;
    protected static final int FEATURE_SHOW_EXA_SPLASH = 0x100;
    protected static final int FEATURE_FRONT_A4U_ALERT = 0x200;
    protected static final int FEATURE_SIDEMENU = 0x400;
    protected static final int FEATURE_IS_PREMIUM_SCREEN = 0x800;
    @Deprecated
    protected static final int FEATURE_ALL_FEATURES_ENABLED = 0xfffff77f;

    /**
     * Container inside the shell layout that the overridden setContentView methods fill; during a
     * splash it stays hidden until a timed post makes it visible.
     */
    protected View activityContent;
    /**
     * When true, onPause, onStop and onDestroy stop background sound. share, fblike offline,
     * showAlertOffline, the remove-ads alert and the offline banner click clear it, so sound keeps
     * playing while the user is elsewhere.
     */
    protected boolean stop_sound = true;
    /**
     * Latest window focus; onResume starts background sound only while the window has focus.
     */
    protected boolean has_focus = true;
    /**
     * Set when no splash runs, so onPostResume runs checkA4UandRecom once after the first resume.
     */
    protected boolean a4u_on_post_resume = false;
    /**
     * Set once the current interstitial request has been shown or reported as failed; the timeout
     * runnable checks it so it does not report a failure after the request has already resolved.
     */
    protected boolean interstitial_done = false;
    protected GameHelper mGameHelper;
    private AppLibTracker tracker;

    /**
     * True after the last AdMob banner load succeeded; the placeholder click listener opens the
     * market page only while it is false.
     */
    private boolean ads_loaded;
    private AdListener adListener;
    /**
     * Interstitial timeout in ms, 10,000 to start. The three-argument interstitial overwrites it,
     * so a custom timeout also becomes the value used by later default calls and by the fallback
     * AdProviders.
     */
    private long def_timeout = 10000;
    private BillingHelper billing_helper;
    /**
     * Start time of the current interstitial request; load callbacks subtract it from the current
     * time and compare the result with def_timeout.
     */
    private long ads_start_time = 0;
    /**
     * Runtime features mask; onCreate replaces it wholesale with requestedFeatures.
     */
    private int features = FEATURE_INIT_ADBANNER;
    /**
     * False while onCreate and any splash run; onBackPressed ignores presses until a branch of
     * onCreate sets it back.
     */
    protected boolean back_enabled = true;
    /**
     * FA4U dialog prepared by loadFrontApps4YouDialog; cleared once shown, so a given dialog is
     * shown at most once.
     */
    private FrontApp4YouDialog fa4udialog = null;
    protected boolean showRemoveAds = false;
    private SamsungIapHelper mIapHelper = null;
    protected int mRequestedClients = CLIENT_GAMES;
    /**
     * Server settings mask loaded from the "Feat" preference, falling back to
     * default_server_features.
     */
    private int server_features;
    private int default_server_features;
    private SharedPreferences prefs;
    /**
     * Set by setIsAdBlock; makes initAdBanner remove banners for this instance without changing
     * the stored ad-block state.
     */
    private boolean isTempAdblock;

    private BaseActivityReceiver receiver;
    private AppLibConfig config;
    protected boolean debug;
    /**
     * Banner size for the AdDisplay SDK, computed on the first call of getVMAdSize and reused
     * afterwards.
     */
    private SetAdSize VMBanneSize;
    private DalvavelSplashScreen dalvavelSplashScreen;
    /**
     * Created in onCreate on the UI thread; runs the timed splash steps and the delayed A4U and
     * recommendation check.
     */
    private Handler handler;
    /**
     * Time of the last back press that showed the press-again message.
     */
    private long lastBackPressed;
    /**
     * Full-screen loader shown while an interstitial loads; pDialog below is the separate progress
     * dialog for billing connections.
     */
    private Dialog pdialog;
    private ProgressDialog pDialog;
    private ImageView exa;
    private DrawerLayout mDrawerLayout;
    private ApplibSideMenuHeaderViewHolder headerViewHolder;
    private ApplibSideMenuAdapter menuAdapter;
    private View sidemenu_footer;

    /**
     * Applies the locale configuration as soon as the instance exists, before any lifecycle
     * callback runs.
     */
    public BaseAppCompatActivity() {
        super();
        LocaleUtils.updateConfig(this);
    }

    /**
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the locale to the application using the new configuration after the framework
        // has updated the activity.
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateConfig(getApplication(), newConfig);
    }

    public void notifyLocleChanged(){
        ((BaseApplication)getApplication()).notifyLocaleChanged();
    }

    /**
     * Restarts this screen with the same intent; the zero transitions suppress the exit and enter
     * animations so the reload looks like it happens in place.
     */
    public void reloadActivity(){
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * Main creation path reached by every other onCreate overload. It installs the shell layout,
     * loads the masks and config, then picks one of three start sequences: a timed splash for
     * launcher intents with the splash enabled, an immediate start for launcher intents without
     * it, and an immediate start for any other intent. In both immediate cases appLibOnCreate runs
     * before this method returns; with a splash it runs later from a Handler post.
     */
    protected void onCreate(final Bundle savedInstanceState, int requestedFeatures, int requestedClients, int defaultServerSettings) {
        super.onCreate(savedInstanceState);
        // Back presses are ignored until one of the branches below makes the content visible.
        back_enabled = false;
        features = requestedFeatures;
        default_server_features = defaultServerSettings;
        handler = new Handler();
        // server_features must be loaded before isSplashScreenEnabled and isFA4UOnStartupEnabled
        // are evaluated below.
        server_features = getPrefs().getInt("Feat", default_server_features);
        setRequestedClients(requestedClients);
        // config must be set before appLibOnCreate, because billing setup and most getters read
        // it.
        config = AppLibConfig.getInstance(getApplicationContext());
        // The shell goes through super.setContentView because this class's setContentView
        // overrides fill activityContent, which does not exist until this layout is set.
        super.setContentView(R.layout.splash_exa);
        activityContent = findViewById(R.id.applib_activity_content);

        // Only a launcher start can get the splash; other intents go straight to showing the
        // content.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (isSplashScreenEnabled()) {
                // FA4U splash timeline: the splash image fades in over 300 ms, setup and FA4U
                // loading start at 600 ms, the FA4U dialog is shown at 3,000 ms, and the content
                // appears at 3,700 ms from the shared post below.
                if (isFA4UOnStartupEnabled()) {
                    final AlphaAnimation anim1 = new AlphaAnimation(0.0f, 1.0f);
                    anim1.setDuration(300);
                    anim1.setFillAfter(true);
                    findViewById(R.id.splash_image).startAnimation(anim1);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Loads without displaying; the 3,000 ms post shows the dialog if
                            // loading has finished by then.
                            loadFrontApps4YouDialog(false);
                            appLibOnCreate();
                            bindBillingService();
                        }
                    }, 600);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the dialog is not ready yet, showFrontApps4YouDialog takes its
                            // else branch: it reveals the content, hides the splash image and runs
                            // the A4U check.
                            showFrontApps4YouDialog();
                        }
                    }, 3000);
                } else {
                    // Plain splash: the animation resource plays and its end triggers the A4U and
                    // recommendation check, while setup starts 300 ms in.
                    AnimationSet anim1 = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_animation);
                    anim1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            checkA4UandRecom();
                        }
                    });
                    findViewById(R.id.splash_image).startAnimation(anim1);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appLibOnCreate();
                            bindBillingService();
                        }
                    }, 300);
                }
                // Shared by both splash variants: after 3,700 ms the content becomes visible and
                // back presses are accepted again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activityContent.setVisibility(View.VISIBLE);
                        back_enabled = true;
                    }
                }, 3700);
            } else {
                // No splash: the FA4U dialog is shown as soon as it loads; without FA4U the A4U
                // check waits for onPostResume.
                if (isFA4UOnStartupEnabled()) {
                    loadFrontApps4YouDialog(true);
                } else {
                    a4u_on_post_resume = true;
                }
                activityContent.setVisibility(View.VISIBLE);
                appLibOnCreate();
                back_enabled = true;
            }
        } else {
            // Non-launcher starts show the content at once and always defer the A4U and
            // recommendation check to onPostResume.
            activityContent.setVisibility(View.VISIBLE);
            appLibOnCreate();
            back_enabled = true;
            a4u_on_post_resume = true;
        }
        // Records an entry event when the subclass marks itself as a premium screen.
        if(isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN))
            AppLibTracker.getInstance(this).send("Premium", "Enter", "Entered", 1l);
    }

    /**
     * Passes the field default_server_features as the server fallback. On first creation it is
     * still 0, so without a stored "Feat" preference no server feature bit is set.
     */
    protected void onCreate(final Bundle savedInstanceState, int requestedFeatures, int requestedClients) {
        onCreate(savedInstanceState, requestedFeatures, requestedClients, default_server_features);
    }

    protected void setContainerBackground(int color) {
        findViewById(R.id.applib_main_container).setBackgroundColor(color);
    }

    /**
     * Deferred setup, run from onCreate either directly or from a splash Handler post. It records
     * the background sound id, prepares game sign-in, creates the billing helper, registers the
     * broadcast receiver and builds the side menu. The receiver registered here is unregistered in
     * onDestroy, which skips the unregister while receiver is still null.
     */
    private void appLibOnCreate() {
        if (this instanceof IBackgroundSoundActivity) {
            Settings.setSoundId(((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
        stop_sound = true;

        if (this instanceof GameHelper.GameHelperListener) {
            if (mGameHelper == null) {
                getGameHelper();
            }
            // Auto-connects only if the user was signed in when onStop last saved that state.
            mGameHelper.setConnectOnStart(getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).getBoolean("GooglePlusLoggedIN", false));
            mGameHelper.setup((GameHelper.GameHelperListener) this);
        }

        // Only creates the billing helper; the service itself is bound by bindBillingService from
        // the splash posts and from onStart.
        if (isFeatureEnabled(FEATURE_IAP)) {
            initBilling();
        }

        // Actions handled by BaseActivityReceiver; the AlertActivity actions let other screens
        // finish this one or start the remove-ads purchase.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        filter.addAction("SHARE_SELECTED");
        filter.addAction("RATE_US_CLICKED");
        filter.addAction("a4u_config_updated");
        receiver = new BaseActivityReceiver();
        registerReceiver(receiver, filter);
        initSideMenu();
    }

    protected void onCreate(final Bundle savedInstanceState, int requestedFeatures) {
        onCreate(savedInstanceState, requestedFeatures, CLIENT_GAMES);
    }

    /**
     * The suppression is needed because this overload reaches super.onCreate only indirectly,
     * through the four-argument overload.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(final Bundle savedInstanceState) {
        onCreate(savedInstanceState, FEATURE_INIT_ADBANNER, CLIENT_GAMES);
    }

    /**
     * Subclass layouts are inflated into activityContent instead of replacing the shell, so the
     * splash, drawer and banner views stay in place; each variant then calls onPostSetContentView
     * to set up the banner.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup cont = (ViewGroup) activityContent;
        cont.removeAllViewsInLayout();
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(layoutResID, cont, true);
        onPostSetContentView();
    }

    @Override
    public void setContentView(View view) {
        ViewGroup cont = (ViewGroup) activityContent;
        cont.removeAllViews();
        cont.addView(view);
        onPostSetContentView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup cont = (ViewGroup) activityContent;
        cont.removeAllViews();
        cont.addView(view, params);
        onPostSetContentView();
    }

    /**
     * Runs after every setContentView. Online it builds the ad banner. Offline it reports a fixed
     * failure code to the banner listener and shows the bundled banner image as a clickable
     * placeholder, hidden when ads are blocked or hideBannerOffline returns true.
     */
    protected void onPostSetContentView() {
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            if (isOnline()) {
                initAdBanner();
            } else {
                if (adListener != null) adListener.onAdFailedToLoad(8960);
                exa = (ImageView) findViewById(R.id.ad_image_exa);
                if (exa != null) {
                    exa.setImageResource(getBannerResID());
                    if (isAdBlocked() || hideBannerOffline()) {
                        exa.setVisibility(View.GONE);
                    }
                    exa.setOnClickListener(onCreateOfflineBannerClickListener());
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        // Re-arms sound stopping after an action that cleared stop_sound took the user away.
        stop_sound = true;
        super.onRestart();
    }


    @Override
    protected void onStart() {
        // Binds billing on every start; onStop unbinds it, so each bind is paired with an unbind
        // for every visible period.
        if (isFeatureEnabled(FEATURE_IAP)) {
            bindBillingService();
        }
        if (mGameHelper != null) mGameHelper.onStart(this);

        stop_sound = true;
        // Starts tracking only while analytics is on; tracker stays set so that onStop can report
        // a later switch-off.
        if (Settings.isAnalyticsOn(this, true)) {
            tracker = AppLibTracker.getInstance(this);
            tracker.activityStart(this);
        }
        super.onStart();
        // Reloads the server mask on each start, so a value saved while the screen was stopped
        // takes effect.
        server_features = getPrefs().getInt("Feat", default_server_features);
        // Sends an action report on each start when automatic recommendations are enabled and the
        // device is online.
        if (isAutoRecomEnabled() && isOnline()) {
            ActionReport report = new ActionReport(BaseAppCompatActivity.this);
            report.send();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // run() is called directly on the Thread object, so its body executes on the calling UI
        // thread and the Handler it creates posts to the UI looper. The layout search therefore
        // runs on the UI thread one second after resume.
        if (isFeatureEnabled(FEATURE_GOOGLE_PLUS)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean googlePlus = searchForGooglePlus(getGooglePlusContainer(), Settings.isGooglePlayServicesAvailable(BaseAppCompatActivity.this));
                            if (!googlePlus) {
                                AppLibConfig.logWarn("Google PlusOneButton not found in layout");
                            }
                        }
                    }, 1000);
                }
            }).run();
        }

        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            onResumeForBanner();
        }

        // Background sound restarts on resume only with window focus, sound not muted, and an
        // activity that supplies a sound id.
        if (has_focus) {
            if (!Settings.isMute(BaseAppCompatActivity.this)) {
                if (this instanceof IBackgroundSoundActivity) {
                    Settings.startSoundBGIfIsON(this, ((IBackgroundSoundActivity) this).getBackgroundSoundID());
                }
            }
        }
        stop_sound = true;
    }

    /**
     * Root of the +1 button search; subclasses can return a smaller view to narrow it.
     */
    protected View getGooglePlusContainer() {
        return getWindow().getDecorView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (a4u_on_post_resume) {
            a4u_on_post_resume = false;
            checkA4UandRecom();
        }
    }

    /**
     * Depth-first search for a RelativeLayout with id googleplusonehelperlayout; returns true if
     * at least one exists anywhere under findFrom. With Play services a real PlusOneButton is
     * used; without them the fallback plusOne Button is shown and opens a link in the browser.
     */
    protected boolean searchForGooglePlus(View findFrom, boolean servicesAvailable) {
        boolean out = false;
        if (findFrom.getId() == R.id.googleplusonehelperlayout && findFrom instanceof RelativeLayout) {
            out = true;
            RelativeLayout rl = (RelativeLayout) findFrom;
            if (servicesAvailable) {
                PlusOneButton plus = null;
                // addView appends, so a button added on an earlier resume sits at index 1 when the
                // helper layout holds one other child; reusing it keeps repeated resumes from
                // adding another.
                if (rl.getChildCount() > 1 && rl.getChildAt(1) instanceof PlusOneButton) {
                    plus = (PlusOneButton) rl.getChildAt(1);
                } else {
                    // A construction failure is swallowed and leaves plus null, so initialisation
                    // is skipped for this resume.
                    try {
                        plus = new PlusOneButton(this);
                        rl.addView(plus);
                    } catch (Exception e) {
                    }
                }
                // runOnUiThread runs the initialiser at once when called on the UI thread and
                // posts it otherwise.
                if (plus != null) runOnUiThread(new InitGooglePlus(plus));
            } else {
                // The fallback expects a Button with id plusOne inside the helper layout. Its gray
                // background reflects the offline state at the time of this resume, and each click
                // re-checks connectivity.
                Button plus = ((Button) findFrom.findViewById(R.id.plusOne));
                plus.setVisibility(View.VISIBLE);
                if (isOnline()) {
                    plus.setBackgroundResource(R.drawable.plus_one_normal);
                } else {
                    plus.setBackgroundResource(R.drawable.plus_one_gray);
                }
                plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isOnline()) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDummyGooglePlusViewLink()));
                            startActivity(browserIntent);
                        } else {
                            showAlertOffline();
                        }
                    }
                });
            }
        } else if (findFrom instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) findFrom;
            int cnt = group.getChildCount();
            // Every child is visited even after a match, so every helper layout in the tree is set
            // up.
            for (int i = 0; i < cnt; ++i) {
                if (searchForGooglePlus(group.getChildAt(i), servicesAvailable)) {
                    out = true;
                }
            }
        }
        return out;
    }

    /**
     * Link opened by the fallback +1 button; subclasses can override it.
     */
    protected String getDummyGooglePlusViewLink() {
        return getString(R.string.applib_exa_gplink);
    }

    @Override
    protected void onPause() {
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            onPauseForBanner();
        }
        if (stop_sound) {
            Settings.stopSoundBG();
            logDebug("onStop - Sound");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unbinds the billing service bound in onStart.
        if (isFeatureEnabled(FEATURE_IAP))
            unbindBillingService();
        if (stop_sound) {
            Settings.stopSoundBG();
            logDebug("onStop - Sound");
        }
        if (mGameHelper != null) {
            // Saves the sign-in state that appLibOnCreate reads back to decide whether to connect
            // automatically next time.
            SharedPreferences.Editor edit = getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).edit();
            boolean signedIN = mGameHelper.isSignedIn();
            edit.putBoolean("GooglePlusLoggedIN", signedIN);
            edit.apply();
            mGameHelper.onStop();
        }

        // Reports a switch-off when analytics was on at start but is off now; tracker is only set
        // when analytics was on in onStart.
        if (tracker != null && !Settings.isAnalyticsOn(this, true)) {
            tracker.send("ui_action", "AnalyticsOFF", "TurnedOFF", 0l);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // receiver is only set once appLibOnCreate has run, which with a splash happens after
        // onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (stop_sound) {
            Settings.stopSoundBG();
        }

        // Closes the splash-screen ad left by the last interstitial request of that type.
        if (dalvavelSplashScreen != null)
            dalvavelSplashScreen.close();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Tracks focus for onResume and restarts background sound when focus returns, under the
        // same mute and sound-id conditions.
        has_focus = hasFocus;
        if (has_focus) {
            if (!Settings.isMute(BaseAppCompatActivity.this)) {
                if (this instanceof IBackgroundSoundActivity) {
                    Settings.startSoundBGIfIsON(getApplicationContext(), ((IBackgroundSoundActivity) this).getBackgroundSoundID());
                }
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes +1 results from InitGooglePlus to the subclass hook, passing true only for
        // RESULT_OK.
        if (requestCode == GOOGLE_PLUS_ONE_PLUS_REQUEST_CODE || requestCode == GOOGLE_PLUS_UNDO_PLUS_REQUEST_CODE) {
            onGooglePlusClicked(requestCode, resultCode == RESULT_OK);
        }

        if (mGameHelper != null) {
            mGameHelper.onActivityResult(requestCode, resultCode, data);
        }
        // Purchase results go to the billing helper only for app type 0, the type whose setup
        // creates it, and only when the result carries data.
        if (getAppType() == 0 && billing_helper != null && data != null) {
            billing_helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (back_enabled) {
            if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)){
                closeSideMenu();
            } else if (isA4UOnBackPressEnabled()) {
                new A4UDialog(this) {
                    @Override
                    public void onCloseButton() {
                        BaseAppCompatActivity.this.finish();
                    }
                }.show();
            } else if(showBackPressAgainMessage() && System.currentTimeMillis() - lastBackPressed >= 2000){
                lastBackPressed = System.currentTimeMillis();
                makeText(getString(R.string.back_press_again), Toast.LENGTH_SHORT);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * @return true when you want show press back again to quit.
     * By default it is false. You can also show message notable to user.
     */
    protected boolean showBackPressAgainMessage(){
        return false;
    }

    /**
     * @param message the message to be showed to user
     * @param length the length of Toast
     *
     * By default, it's Toast as notification to user.
     */
    protected void makeText(String message, int length){
        Toast.makeText(this, message, length).show();
    }

    /**
     * Looks up a string resource by name at runtime. A missing name makes getIdentifier return 0,
     * getString then throws the caught NotFoundException, and the result stays an empty string.
     */
    private String loadString(Context mContext, String tag){
        String s = "";
        try{
            s = mContext.getString(mContext.getResources().getIdentifier(tag, "string", mContext.getPackageName()));
        }catch(Resources.NotFoundException e){

        }
        return s;
    }

    /**
     * Shows a one-time What's New dialog and returns it, or returns null when the preference named
     * by showDialogPrefName is already false. The dismiss button, the buy-premium button and the
     * inline link each write false to that preference with commit, so the dialog is not shown
     * again. The title, description and bottom text come from resources looked up by name.
     */
    protected AlertDialog showWhatsNewDialog(boolean showDarkThemeDialog, String dismissText, String buyPremiumText, final Intent buyPremiumIntent, final String showDialogPrefName, int dismissBtnColor, int buyPremiumBtnColor){
        AlertDialog whatsNewDialog = null;
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(showDialogPrefName, true))
        {
            // The theme argument selects both the dialog style and, below, white or dark-gray text
            // and separator colours.
            int styleResId = showDarkThemeDialog ? R.style.WhatsNewAlertDialogStyleDark : R.style.WhatsNewAlertDialogStyleLight;
            whatsNewDialog = new AlertDialog.Builder(this, styleResId)
                    .setCancelable(false)
                    .setView(R.layout.dialog_whats_new_content)
                    .setPositiveButton(dismissText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(showDialogPrefName, false).commit();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(buyPremiumText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(showDialogPrefName, false).commit();
                            dialogInterface.dismiss();
                            startActivity(buyPremiumIntent);
                        }
                    })
                    .show();

            // Views are looked up after show(), because an AlertDialog builds its content view
            // only when it is shown.
            TextView titleTv = (TextView) whatsNewDialog.findViewById(R.id.dialog_whats_new_title_tv);
            TextView descTv = (TextView) whatsNewDialog.findViewById(R.id.dialog_whats_new_desc_tv);
            TextView premiumBottomTv = (TextView) whatsNewDialog.findViewById(R.id.dialog_whats_new_premium_bottom_tv);
            if(showDarkThemeDialog) {
                titleTv.setTextColor(Color.WHITE);
                descTv.setTextColor(Color.WHITE);
                whatsNewDialog.findViewById(R.id.dialog_whats_new_separator).setBackgroundColor(Color.WHITE);
            } else {
                titleTv.setTextColor(Color.DKGRAY);
                descTv.setTextColor(Color.DKGRAY);
                whatsNewDialog.findViewById(R.id.dialog_whats_new_separator).setBackgroundColor(Color.DKGRAY);
            }

            titleTv.setText(loadString(this, "whats_new_dialog_title"));
            String descString = loadString(this, "whats_new_dialog_description");
            // The description can mark a clickable part between "&&&&" and "%%%%", and both
            // markers must be present in that order for the substrings below. For "Tap
            // &&&&here%%%% to open" the parts are "Tap ", "here" and " to open", giving "Tap here
            // to open" with the span on characters 4 to 8.
            if(descString.contains("&&&&")){
                final AlertDialog dialog = whatsNewDialog;
                int indexStart = descString.indexOf("&&&&");
                int indexEnd = descString.indexOf("%%%%");

                String firstSubstring = descString.substring(0, indexStart);
                String secondSubstring = descString.substring(indexStart + 4, indexEnd);
                String thirdSubstring = descString.substring(indexEnd+4, descString.length());
                SpannableString spannableString = new SpannableString(
                        Html.fromHtml(firstSubstring+secondSubstring+thirdSubstring));

                //handle click on clickable part
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        whatsNewClickableTextClicked();
                        try {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(showDialogPrefName, false).commit();
                            dialog.dismiss();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false); // set to false to remove underline
                    }
                };

                // The span is placed on the first occurrence of the middle text in the rendered
                // string, after HTML tags have been removed.
                int indexOfLine = spannableString.toString().indexOf(secondSubstring);
                spannableString.setSpan(clickableSpan, indexOfLine, indexOfLine + secondSubstring.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), indexOfLine, indexOfLine + secondSubstring.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                descTv.setText(spannableString);
                // LinkMovementMethod routes taps to the ClickableSpan; the transparent highlight
                // hides the tap flash.
                descTv.setMovementMethod(LinkMovementMethod.getInstance());
                descTv.setHighlightColor(Color.TRANSPARENT);
            } else {
                descTv.setText(Html.fromHtml(descString));
            }

            premiumBottomTv.setText(loadString(this, "whats_new_premium_bottom_desc"));
            try{
                // getButton returns the buttons only after show(); a failure here is printed and
                // the default colours stay.
                whatsNewDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(dismissBtnColor);
                whatsNewDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(buyPremiumBtnColor);
            }catch(Exception exc){
                exc.printStackTrace();
            }
        }

        return whatsNewDialog;
    }

    protected void whatsNewClickableTextClicked(){
        // use start activiyt or anything here
    }

    /**
     * Shows the remove-ads alert through Settings.removeAds when the server enables it and ads are
     * not blocked, and returns whether it was shown. stop_sound is cleared so a pause while the
     * alert is up does not stop background sound.
     */
    protected boolean showRemoveAdsAlert() {
        boolean shown = false;
        if (isRemoveAdsAlertEnabled()) {
            stop_sound = false;
            Settings.removeAds(this);
            shown = true;
        }
        return shown;
    }

    /**
     * Starts an asynchronous FA4U load when online and ads are not blocked; on completion it
     * stores the dialog and shows it at once only if displayAfterLoad was true. Otherwise it
     * clears any earlier dialog, so a later show falls back to revealing the content.
     */
    private void loadFrontApps4YouDialog(final boolean displayAfterLoad) {
        if (isOnline() && !isAdBlocked()) {
            new FA4UDataLoader(this, displayAfterLoad) {
                @Override
                public void onDialogLoaded(FrontApp4YouDialog dialog, boolean display) {
                    fa4udialog = dialog;
                    if (display) {
                        showFrontApps4YouDialog();
                    }
                }
            }.execute();
        } else {
            fa4udialog = null;
        }
    }

    /**
     * Either shows the loaded FA4U dialog, which hides the splash image and runs the A4U check
     * when it is dismissed, or, with nothing loaded or ads blocked, reveals the content, hides the
     * splash image and runs the check straight away.
     */
    private void showFrontApps4YouDialog() {
        if (fa4udialog != null && !isAdBlocked()) {
            fa4udialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    View v = findViewById(R.id.splash_image);
                    if (v != null) {
                        v.clearAnimation();
                        v.setVisibility(View.GONE);
                        checkA4UandRecom();
                    }
                }
            });
            // Nothing is shown while the activity is finishing, and in that case the dialog field
            // is kept.
            if (!isFinishing()) {
                fa4udialog.show();
                fa4udialog = null;
            }
            // The splash image is stopped and cleared here but stays in the layout until the
            // dismiss listener hides it.
            View v = findViewById(R.id.splash_image);
            if (v != null) {
                v.clearAnimation();
                ((ImageView) v).setImageDrawable(null);
            }
        } else {
            activityContent.setVisibility(View.VISIBLE);
            View v = findViewById(R.id.splash_image);
            if (v != null) {
                v.clearAnimation();
                v.setVisibility(View.GONE);
            }
            checkA4UandRecom();
        }
    }

    /**
     * After 500 ms, starts the A4U download when the feature is on, the app type is below
     * APP_TYPE_AMAZON and the last start is older than the "UpdateDelay" preference, then
     * generates recommendations if they are due. With the default delay of 8,640,000 ms, a last
     * start 3 hours ago (10,800,000 ms) triggers an update; 2 hours ago (7,200,000 ms) does not.
     */
    private void checkA4UandRecom() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFeatureEnabled(FEATURE_SERVER_UPDATE_A4U)) {
                    byte appType = getAppType();
                    if (appType < AppLibConfig.APP_TYPE_AMAZON) {
                        long last_time = Settings.getPrefs(BaseAppCompatActivity.this).getLong(A4U_LAST_UPDATE_TIME, 0);
                        long diff = System.currentTimeMillis() - last_time;
                        long delay = getPrefs().getLong("UpdateDelay", DEFAULT_A4U_UPDATE_DELAY);
                        if (diff > delay) {
                            // The timestamp is saved only when the service started online, so an
                            // offline check tries again next time.
                            if (isOnline()) {
                                updateA4U();
                                SharedPreferences.Editor e = Settings.getPrefs(BaseAppCompatActivity.this).edit();
                                e.putLong(A4U_LAST_UPDATE_TIME, System.currentTimeMillis());
                                e.apply();
                            }
                        }
                    }
                }
                if (isAutoRecomEnabled() && isOnline()) {
                    if (shouldGenerateRecom()) {
                        generateRecom();
                    }
                }
            }
        }, 500);
    }

    /**
     * Starts A4UDownloader with the app type as the "APP_TYPE" extra; returns false without
     * starting it when offline.
     */
    protected boolean updateA4U() {
        boolean started = false;
        if (Settings.isOnline(BaseAppCompatActivity.this)) {
            startService(new Intent(BaseAppCompatActivity.this, A4UDownloader.class).putExtra("APP_TYPE", getAppType()));
            started = true;
        }
        return started;
    }

    /**
     * Needs both the runtime bit and the server bit; the ad-block state is not checked.
     */
    protected final boolean isAutoRecomEnabled() {
        return isFeatureEnabled(FEATURE_AUTOMATIC_RECOM) && ((server_features & SERVER_SETTING_FEATURE_AUTO_RECOM) == SERVER_SETTING_FEATURE_AUTO_RECOM);
    }

    /**
     * Needs both bits. For example, with FEATURE_SHOW_EXA_SPLASH set and server_features 0x0B,
     * 0x0B & 0x08 gives 0x08, so the splash is enabled.
     */
    protected final boolean isSplashScreenEnabled() {
        return (isFeatureEnabled(FEATURE_SHOW_EXA_SPLASH) && ((server_features & SERVER_SETTING_FEATURE_SPLASH) == SERVER_SETTING_FEATURE_SPLASH));
    }

    private boolean isFA4UOnStartupEnabled() {
        return (isFeatureEnabled(FEATURE_FRONT_A4U_ALERT) && isFA4UEnabled());
    }

    /**
     * Needs the server bit and no ad block; isFA4UOnStartupEnabled adds the runtime bit on top.
     */
    private boolean isFA4UEnabled() {
        return ((server_features & SERVER_SETTING_FEATURE_FA4U) == SERVER_SETTING_FEATURE_FA4U && !isAdBlocked());
    }

    private boolean isA4UOnBackPressEnabled() {
        return (isFeatureEnabled(FEATURE_A4U_ALERT) && isA4UEnabled());
    }

    /**
     * Needs the server bit and no ad block; isA4UOnBackPressEnabled adds the runtime bit on top.
     */
    protected final boolean isA4UEnabled() {
        return ((server_features & SERVER_SETTING_FEATURE_A4U) == SERVER_SETTING_FEATURE_A4U && !isAdBlocked());
    }

    /**
     * Needs only the server bit and no ad block; no runtime bit is checked.
     */
    protected final boolean isRemoveAdsAlertEnabled() {
        return ((server_features & SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT) == SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT && !isAdBlocked());
    }

    /**
     * Needs both bits and ignores the ad-block state.
     */
    protected final boolean isRateUsAlertEnabled() {
        return (isFeatureEnabled(FEATURE_RATE_US_ALERT) && (server_features & SERVER_SETTING_FEATURE_RATE_US_ALERT) == SERVER_SETTING_FEATURE_RATE_US_ALERT);
    }

    /**
     * Builds the drawer from the shell layout. With FEATURE_SIDEMENU it unlocks the drawer,
     * attaches the portals footer and the header, fills the header from onCreateSideMenuHeader and
     * sets an adapter built from onCreateSideMenuList; without it the drawer is locked closed. The
     * header view holder survives later calls, so a rebuild reuses it.
     */
    protected void initSideMenu(){
        mDrawerLayout = (DrawerLayout) findViewById(R.id.applib_drawer_layout);
        if(isFeatureEnabled(FEATURE_SIDEMENU)){
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            ListView mDrawerList = (ListView) findViewById(R.id.applib_sidemenu_list);
            sidemenu_footer = findViewById(R.id.applib_listview_portals);
            // The footer is taken from the layout when present; otherwise it is inflated and added
            // to the list.
            if(sidemenu_footer == null){
                sidemenu_footer = getLayoutInflater().inflate(R.layout.applib_portals_layout, mDrawerList, false);
                mDrawerList.addFooterView(sidemenu_footer);
            }
            if(sidemenu_footer != null){
                // Only the button_facebook view in the footer gets a click handler, which calls
                // fblike.
                View fb = findViewById(R.id.button_facebook);
                if(fb != null){
                    fb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BaseAppCompatActivity.this.fblike();
                        }
                    });
                }
            }

            // The header is inflated only once per activity, and the count check keeps a second
            // header out of the list.
            if(headerViewHolder == null){
                View header = getLayoutInflater().inflate(R.layout.applib_title_element, mDrawerList, false);

                if(header != null) {
                    headerViewHolder = new ApplibSideMenuHeaderViewHolder();
                    headerViewHolder.headerContainer = header.findViewById(R.id.applib_sidemenu_header_container);
                    headerViewHolder.headerLabel = (TextView) header.findViewById(R.id.applib_sidemenu_header_text);
                    headerViewHolder.headerImage = (ImageView) header.findViewById(R.id.applib_sidemenu_header_img);
                }
                if(mDrawerList.getHeaderViewsCount() == 0)
                     mDrawerList.addHeaderView(header);
            }


            ApplibSideMenuHeader headeritem = onCreateSideMenuHeader();
            if(headeritem != null){
                setSideMenuHeaderContent(headeritem);
            }
            // The adapter callback runs its own handling first, then passes the id to
            // onSideMenuItemClicked, which subclasses can override.
            menuAdapter = new ApplibSideMenuAdapter(this, onCreateSideMenuList()){
                @Override
                public void onItemSideMenuClicked(int id){
                    super.onItemSideMenuClicked(id);
                    BaseAppCompatActivity.this.onSideMenuItemClicked(id);
                }
            };
            mDrawerList.setAdapter(menuAdapter);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Copies the header item's colour, text, text colour, icon and optional pixel text size into
     * the held views; a text size of -1 keeps the layout's size.
     */
    private void setSideMenuHeaderContent(ApplibSideMenuHeader headeritem){
        headerViewHolder.headerContainer.setBackgroundColor(headeritem.getBackgroundColor());
        headerViewHolder.headerLabel.setText(headeritem.getItemText());
        headerViewHolder.headerLabel.setTextColor(headeritem.getItemTextColor());
        headerViewHolder.headerImage.setImageDrawable(headeritem.getItemIcon());
        if(headeritem.getTextSize() != -1){
            headerViewHolder.headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,headeritem.getTextSize());
        }
        Log.d("AppLib230", "Set side menu header contentt");
        headerViewHolder.headerContainer.invalidate();
    }

    /**
     * @param headerItem the new header item content
     * @throws java.lang.IllegalStateException if the side menu has not been initialised
     * @throws java.lang.IllegalArgumentException if headerItem == null
     */
    protected void updateSideMenuHeader (ApplibSideMenuHeader headerItem){

        // headerViewHolder is only set after initSideMenu has run with the side menu enabled, and
        // with a splash that happens after onCreate returns.
        if(headerViewHolder == null){
            Log.d("AppLib230", "headerViewHolder == null Set side menu header contentt");
            throw new IllegalStateException("updateSideMenuHeader(ApplibSideMenuHeader headerItem) called before side menu initialisation");
        }

        if(headerItem == null){
            Log.d("AppLib230", "headerItem == null Set side menu header contentt");
            throw new IllegalArgumentException("argument: ApplibSideMenuHeader headerItem can not be null");
        }

        setSideMenuHeaderContent(headerItem);
    }

    /**
     * Hides banners for this instance from the next initAdBanner call on; nothing in this class
     * clears the flag.
     */
    public void setIsAdBlock() {
        isTempAdblock = true;
    }

    /**
     * Settings, about-us and any other ids fall to default and only close the menu; subclasses
     * override this to handle them.
     */
    protected void onSideMenuItemClicked(int id){
        switch(id){
            case SIDEMENU_ELEM_REMOVE_ADS:
                buyAdblock();
                break;
            case SIDEMENU_ELEM_OTHERAPPS:
                otherApps();
                break;
            case SIDEMENU_ELEM_SHARE:
                share();
                break;
            default:
                break;
        }
        closeSideMenu();
    }

    protected DrawerLayout getSideMenuDrawer(){
        return mDrawerLayout;
    }

    /**
     * Default menu: settings with a separator below, remove ads only when billing is on and ads
     * are not yet blocked, then other apps, share and about us, each keyed by its SIDEMENU_ELEM
     * id.
     */
    protected SparseArray<ApplibSideMenuItem> onCreateSideMenuList(){
        SparseArray<ApplibSideMenuItem> list = new SparseArray<>();
        list.put(SIDEMENU_ELEM_SETTINGS, createBasicItem(R.drawable.applib_ic_settings, R.string.applib_sidemenu_settings_button, true));
        if(isFeatureEnabled(FEATURE_IAP) && !Settings.isAdBlocked(this))
            list.put(SIDEMENU_ELEM_REMOVE_ADS, createBasicItem(R.drawable.applib_ic_shop, R.string.applib_sidemenu_remove_ads_button));
        list.put(SIDEMENU_ELEM_OTHERAPPS, createBasicItem(R.drawable.applib_ic_other_apps, R.string.applib_sidemenu_otherapps_button));
        list.put(SIDEMENU_ELEM_SHARE, createBasicItem(R.drawable.applib_ic_share_menu, R.string.applib_sidemenu_share_button));
        list.put(SIDEMENU_ELEM_ABOUT_US, createBasicItem(R.drawable.applib_ic_about_us, R.string.applib_sidemenu_about_us_button));
        return list;
    }

    protected ApplibSideMenuItem createBasicItem(int imgRes, int textRes){
        return createBasicItem(imgRes, textRes, false);
    }

    protected ApplibSideMenuItem createBasicItem(int imgRes, int textRes, boolean hasSeparator){
        return new ApplibSideMenuItem.Builder(this, imgRes, textRes)
                .setHasSeparatorBelow(hasSeparator)
                .build();
    }

    /**
     * Default header built from the launcher icon and a sample string; subclasses return their
     * own, or null to leave the header views unfilled.
     */
    protected ApplibSideMenuHeader onCreateSideMenuHeader(){
        return new ApplibSideMenuHeader.Builder(this, R.drawable.ic_launcher, R.string.applib_sample)
                .build();
    }

    /**
     * Both methods do nothing before the adapter exists, which is the case with the side menu
     * feature off or before initSideMenu has run.
     */
    protected void removeSideMenuItem(int id){
        if(menuAdapter != null)
            menuAdapter.removeMenuItem(id);
    }

    protected void addSideMenuItem(int id, ApplibSideMenuItem item){
        if(menuAdapter != null)
            menuAdapter.addMenuItem(id, item);
    }

    protected void openSideMenu(){
        if(mDrawerLayout != null)
            mDrawerLayout.openDrawer(GravityCompat.START);
    }

    protected void closeSideMenu(){
        if(mDrawerLayout != null)
            mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Each of these drawer methods does nothing before initSideMenu has looked up the drawer.
     */
    protected void toggleSideMenu(){
        if(mDrawerLayout != null){
            if(mDrawerLayout.isDrawerOpen(GravityCompat.START))
                closeSideMenu();
            else
                openSideMenu();
        }
    }

    /**
     * ORs the bits in; for features 0x001, enableFeature(0x404) gives 0x405.
     */
    protected void enableFeature(int feature) {
        features |= feature;
    }

    /**
     * Clears the bits; for features 0x405, disableFeature(0x400) gives 0x005.
     */
    protected void disableFeature(int feature) {
        features &= ~feature;
    }

    /**
     * True only when every bit of feature is set: with features 0x005, 0x004 is enabled but 0x00C
     * is not, since 0x005 & 0x00C is 0x004.
     */
    protected boolean isFeatureEnabled(int feature) {
        return ((features & feature) == feature);
    }

    /**
     * Falls back to APP_TYPE_GOOGLE before config is loaded; the billing switches branch on 0 and
     * 1 and do nothing for any other value.
     */
    protected byte getAppType() {
        return config == null ? AppLibConfig.APP_TYPE_GOOGLE : config.getAppType();
    }

    /**
     * Subclasses return true to keep the bundled banner image hidden when no ad is loaded.
     */
    protected boolean hideBannerOffline() {
        return false;
    }

    /**
     * The getters from here on return config values and use fixed fallbacks only while config is
     * not yet loaded in onCreate.
     */
    protected int getAppIconID() {
        return config == null ? R.drawable.ic_launcher : config.getAppIconID();
    }

    protected int getBannerResID() {
        return config == null ? R.drawable.banner : config.getBannerResID();
    }

    /**
     * Fallback provider when config is missing; its name "AM" is not "VM", so initAdBanner and
     * interstitial take the AdMob path with it.
     */
    protected AdProvider getBannerProvider() {
        return config == null ? new AdProvider("AM", "BN", "0", def_timeout) : config.getBannerProvider();
    }

    protected AdProvider getInterstitialProvider() {
        return config == null ? new AdProvider("AM", "IN", "0", def_timeout) : config.getInterstitialProvider();
    }

    protected String getMarketUri() {
        return config == null ? getString(R.string.applib_exa_marketlink) : config.getMarketUri();
    }

    protected String appName() {
        return config == null ? "Sample Studio" : config.appName();
    }

    protected String getDeveloperMail() {
        return config == null ? "help@support.example" : config.getDeveloperEmail();
    }

    protected String getGooglePlayLink() {
        return config == null ? "nolink" : config.getGooglePlayLink();
    }

    protected String getSamsungAppsLink() {
        return config == null ? "nolink" : config.getSamsungAppsLink();
    }

    protected String getWindowsPhoneLink() {
        return config == null ? "nolink" : config.getWindowsPhoneLink();
    }

    protected String getAppStoreLink() {
        return config == null ? "nolink" : config.getAppStoreLink();
    }

    protected String getGooglePlusLink() {
        return config == null ? getString(R.string.applib_exa_gplink) : config.getGooglePlusLink();
    }

    protected String getMarketLink() {
        return config == null ? getString(R.string.applib_exa_marketlink) : config.getMarketLink();
    }

    protected String getSamsungAdblockGroupID() {
        return config == null ? "" : config.getSamsungAdblockGroupID();
    }

    protected String getSamsungAdblockItemID() {
        return config == null ? "" : config.getSamsungAdblockItemID();
    }

    /**
     * Has no null check on config, so it must only be called after onCreate has loaded it, as
     * initGooglePlayBilling does.
     */
    public BillingConfig getBillingConfig() {
        return config.getBillingConfig();
    }

    protected AppsForYouConfig getAppsForYouConfig() {
        return config.getAppsForYouConfig();
    }

    /**
     * Passes the flag on to config once config is loaded; enableDebugLog passes it to the game
     * helper instead.
     */
    protected void setDebug(boolean debug) {
        this.debug = debug;
        if(config != null) {
            config.setDebug(debug);
        }
    }

    protected boolean isSamsungApp() {
        return config == null ? false : config.isSamsungApp();
    }

    protected boolean isAmazonApp() {
        return config != null && config.isAmazonApp();
    }

    /**
     * Logs only while debug is set through setDebug or enableDebugLog.
     */
    protected void logDebug(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    protected static void logWarn(String msg) {
        Log.w(TAG, "AppLib Warning: " + msg);
    }


    //======================================BILLING===============================================

    protected void initBilling() {
        // Creates the store-specific billing helper for app type 0 or 1. Any other type gets no
        // helper, so the bind, unbind and purchase paths below find a null helper and do nothing.
        final byte appType = getAppType();
        switch (appType) {
            case 0:
                initGooglePlayBilling();
                break;
            case 1:
                initSamsungAppsBilling();
                break;
            default:
                break;
        }
    }

    protected void bindBillingService() {
        // Binding is skipped offline; onStart tries again on the next start.
        if (isOnline()) {
            final byte appType = getAppType();
            switch (appType) {
                case 0:
                    bindGooglePlayIAP();
                    break;
                case 1:
                    bindSamsungIAP();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unbinds whichever store helper initBilling created for the current app type.
     */
    protected void unbindBillingService() {
        final byte appType = getAppType();
        switch (appType) {
            case 0:
                unbindGooglePlayIAP();
                break;
            case 1:
                unbindSamsungIAP();
                break;
            default:
                break;
        }
    }

    /**
     * Offline it shows the offline alert; with ads already blocked it shows an already-purchased
     * dialog; otherwise it starts the purchase flow of the current store.
     */
    protected void buyAdblock() {
        if (!isOnline()) {
            showAlertOffline();
        } else if (Settings.isAdBlocked(getApplicationContext())) {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(BaseAppCompatActivity.this)
                    .create();
            alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
            alertDialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            alertDialog.show();
        } else {
            final byte appType = getAppType();
            switch (appType) {
                case 0:
                    purchaseGoogle();
                    break;
                case 1:
                    purchaseSamsung();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same order as buyAdblock, checking the premium flag instead; the purchase itself always goes
     * through the BillingHelper path.
     */
    protected void buyPremium() {
        if (!isOnline()) {
            showAlertOffline();
        } else if (Settings.isPremiumVersion(getApplicationContext())) {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(BaseAppCompatActivity.this)
                    .create();
            alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
            alertDialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            alertDialog.show();
        } else {
            purchasePremium();
        }
    }

    protected void buyPremiumPromo() {
        if (!isOnline()) {
            showAlertOffline();
        } else if (Settings.isPremiumVersionPromo(getApplicationContext())) {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(BaseAppCompatActivity.this)
                    .create();
            alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
            alertDialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            alertDialog.show();
        } else {
            purchasePremiumPromo();
        }
    }

    private void initGooglePlayBilling() {
        // Listener linking BillingHelper events to this activity's dialogs, stored flags and
        // subclass hooks.
        billing_helper = new BillingHelper(this, getBillingConfig(), new BillingHelper.BillingListener() {
            @Override
            public void onRequestSynchronousConnection() {
                pDialog = new ProgressDialog(BaseAppCompatActivity.this);
                pDialog.setMessage(getString(R.string.applib_alert_connecting_title));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();

                if (isOnline()) {
                    billing_helper.bindService();
                } else {
                    pDialog.cancel();
                    showAlertOffline();
                }
            }

            @Override
            public void onPurchaseStateChange(String sku, boolean purchased) {
                if (sku.equals(getBillingConfig().getAdBlockSKU())) {
                    Settings.setAdBlocked(getApplicationContext(), purchased);
                    initAdBanner();
                    if (purchased) adBlockBought();
                }
                else if (sku.equals(getBillingConfig().getPremiumVersionSKU())) {
                    Settings.setPremiumVersion(getApplicationContext(), purchased);
                    initAdBanner();
                    if (purchased) {
                        premiumVersionBought();
                        if(isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN))
                            AppLibTracker.getInstance(BaseAppCompatActivity.this).send("Premium", "PAID", "purchased", 1l);
                    }
                }
                else if (sku.equals(getBillingConfig().getPremiumVersionPromoSKU())) {
                    Settings.setPremiumVersionPromo(getApplicationContext(), purchased);
                    initAdBanner();
                    if (purchased) {
                        premiumVersionPromoBought();
                        if(isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN))
                            AppLibTracker.getInstance(BaseAppCompatActivity.this).send("Premium", "PAID_PROMO", "purchased", 1l);
                    }
                }
            }

            @Override
            public void onObtainedSkuDetails(SkuDetails skuDetails) {
                // Routes price details to the hook for the matching SKU; unknown SKUs are ignored.
                if(skuDetails.getSku().equals(getBillingConfig().getAdBlockSKU())) {
                    obtainedRemoveAdsSkuDetails(skuDetails);
                } else if(skuDetails.getSku().equals(getBillingConfig().getPremiumVersionSKU())) {
                    obtainedPremiumVersionSkuDetails(skuDetails);
                } else if(skuDetails.getSku().equals(getBillingConfig().getPremiumVersionPromoSKU())) {
                    obtainedPremiumPromoVersionSkuDetails(skuDetails);
                }
            }

            @Override
            public void onFinishSynchronousConnection(boolean success) {
                if (pDialog != null) pDialog.dismiss();
            }
        });
    }

    /**
     * Hooks called with store details for each SKU; the defaults do nothing.
     */
    protected void obtainedRemoveAdsSkuDetails(SkuDetails skuDetails){
        // use this method to eg. show price in text button
    }

    protected void obtainedPremiumVersionSkuDetails(SkuDetails skuDetails){
        // use this method to manipulate
    }

    protected void obtainedPremiumPromoVersionSkuDetails(SkuDetails skuDetails){
        // use this method to manipulate
    }

    /**
     * Hooks called after a confirmed purchase of the premium SKUs; the defaults do nothing.
     */
    protected void premiumVersionBought(){
        // use this method to to something extra after purchase
    }

    protected void premiumVersionPromoBought(){
        // use this method to to something extra after purchase
    }

    /**
     * The default removes the remove-ads entry from the side menu, so overrides should call super
     * to keep that behaviour.
     */
    protected void adBlockBought(){
        // use this method to to something extra after purchase
        removeSideMenuItem(SIDEMENU_ELEM_REMOVE_ADS);
    }

    private void bindGooglePlayIAP() {
        if (billing_helper != null) {
            billing_helper.bindService();
        }
    }

    private void unbindGooglePlayIAP() {
        if (billing_helper != null) {
            billing_helper.unbindService();
        }
    }

    private void purchaseGoogle() {
        if (billing_helper != null) {
            billing_helper.flagEndAsync();
            billing_helper.launchPurchaseFlowAdBlock();
        }
    }

    protected void purchasePremium() {
        if (billing_helper != null) {
            billing_helper.flagEndAsync();
            billing_helper.launchPurchaseFlowPremiumVersion();
        }
        // The click is tracked even when no helper exists and no purchase flow starts.
        if(isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN))
            AppLibTracker.getInstance(this).send("Premium", "PAID", "clicked", 1l);
    }

    protected void purchasePremiumPromo() {
        if (billing_helper != null) {
            billing_helper.flagEndAsync();
            billing_helper.launchPurchaseFlowPremiumPromoVersion();
        }
        if(isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN))
            AppLibTracker.getInstance(this).send("Premium", "PAID_PROMO", "clicked", 1l);
    }

    private void initSamsungAppsBilling() {
        // Only obtains the Samsung helper; binding and the purchase restore happen in
        // bindSamsungIAP.
        mIapHelper = SamsungIapHelper.getInstance(this, 0);
    }

    private void bindSamsungIAP() {
        if (mIapHelper != null) {
            mIapHelper.bindIapService(new OnIapBindListener() {
                @Override
                public void onBindIapFinished(int result) {

                    // Purchase restore repeats on each bind until a query succeeds. It scans the
                    // ad-block group's inbox, items 1 to 15 from a fixed start date up to today in
                    // yyyyMMdd form, for the ad-block item, and sets the restored flag only when
                    // the error code is 0, so a failed query is retried on the next bind.
                    if (!Settings.arePurchasesRestored(getApplicationContext())) {

                        final String GROUP_ID = getSamsungAdblockGroupID();
                        // Today's date as endDate
                        Date d = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        String today = sdf.format(d);

                        mIapHelper.getItemInboxList(GROUP_ID, 1, 15, "20130101", today, new OnGetInboxListener() {
                            @Override
                            public void onGetItemInbox(ErrorVo _errorVO, ArrayList<InboxVo> _inboxList) {
                                final String ITEM_ID = getSamsungAdblockItemID();
                                if (_errorVO.getErrorCode() == 0) {
                                    for (InboxVo vo : _inboxList) {
                                        if (vo.getItemId().equals(ITEM_ID)) {
                                            Settings.setAdBlocked(getApplicationContext(), true);
                                            initAdBanner();
                                        }
                                    }
                                    Settings.setPurchasesRestored(getApplicationContext(), true);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Disposes of the Samsung helper when billing is unbound in onStop.
     */
    private void unbindSamsungIAP() {
        if (mIapHelper != null) {
            mIapHelper.dispose();
        }
    }

    /**
     * Payment starts only when both the group and the item IDs are non-empty; a successful
     * payment, error code 0, stores the ad block and rebuilds the banner.
     */
    private void purchaseSamsung() {
        if (mIapHelper != null) {
            final String GROUP_ID = getSamsungAdblockGroupID();
            final String ITEM_ID = getSamsungAdblockItemID();
            Log.d("DUMP", "buying: \n groupID:" + GROUP_ID + " \nItemID:" + ITEM_ID);
            if (!(GROUP_ID.equals("") || ITEM_ID.equals(""))) {
                mIapHelper.startPayment(GROUP_ID, ITEM_ID, true, new OnPaymentListener() {
                    @Override
                    public void onPayment(ErrorVo _errorVO, PurchaseVo _purchaseVO) {
                        if (_errorVO.getErrorCode() == 0) {
                            Settings.setAdBlocked(getApplicationContext(), true);
                            initAdBanner();
                        }
                    }
                });
            }
        }
    }

    /**
     * Public hooks that record the outcomes of the free-premium dialog as tracker events.
     */
    public void onFreePremiumDialogOk() {
        AppLibTracker.getInstance(this).send("Premium", "FREE", "TurnedOn", 1l);
    }

    public void onFreePremiumDialogCancel() {
        AppLibTracker.getInstance(this).send("Premium", "FREE", "Cancelled", 1l);
    }

    public void onFreePremiumDeactivated() {
        AppLibTracker.getInstance(this).send("Premium", "FREE", "TurnedOFF", 1l);
    }

    //=======================================GAMES MUTLIPLAYER====================================

    protected void onFacebookEntered() {
    }

    /**
     * Hook for +1 results; onPlusClicked is true only when the result was RESULT_OK.
     */
    protected void onGooglePlusClicked(int code, boolean onPlusClicked) {

    }

    protected void onRateUsClicked() {

    }

    protected void onShareAppSelected() {
    }

    protected void setRequestedClients(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    /**
     * Creates the helper lazily with mRequestedClients and the current debug flag, so both must be
     * set before the first call. For activities that do not implement GameHelperListener it logs a
     * warning and returns null.
     */
    public GameHelper getGameHelper() {
        if (this instanceof GameHelper.GameHelperListener) {
            if (mGameHelper == null) {
                mGameHelper = new GameHelper(this, mRequestedClients);
                mGameHelper.enableDebugLog(debug);
            }
            return mGameHelper;
        } else {
            logWarn("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
            return null;
        }
    }

    /**
     * The wrappers below all handle a missing helper by returning null, false or an empty string,
     * or by doing nothing.
     */
    protected GoogleApiClient getApiClient() {
        return mGameHelper == null ? null : mGameHelper.getApiClient();
    }

    protected boolean isSignedIn() {
        return mGameHelper != null && mGameHelper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        if (mGameHelper != null) {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    protected void signOut() {
        if (mGameHelper != null) {
            mGameHelper.signOut();
        }
    }

    protected void showAlert(String message) {
        if (mGameHelper != null) {
            mGameHelper.makeSimpleDialog(message).show();
        }
    }

    protected void showAlert(String title, String message) {
        logDebug(title + " " + message);
        if (mGameHelper != null) {
            mGameHelper.makeSimpleDialog(title, message).show();
        }
    }

    /**
     * Sets the local debug flag and passes it to an existing game helper; a helper created later
     * picks it up in getGameHelper.
     */
    protected void enableDebugLog(boolean enabled) {
        debug = enabled;
        if (mGameHelper != null) {
            mGameHelper.enableDebugLog(enabled);
        }
    }

    /**
     * @deprecated Use enableDebugLog(boolean)
     */
    @Deprecated
    protected void enableDebugLog(boolean enabled, String tag) {
        Log.w(TAG, "BaseGameActivity.enabledDebugLog(bool,String) is deprecated. Use enableDebugLog(boolean)");
        enableDebugLog(enabled);
    }

    protected String getInvitationId() {
        return mGameHelper == null ? "" : mGameHelper.getInvitationId();
    }

    protected void reconnectClient() {
        if (mGameHelper != null) {
            mGameHelper.reconnectClient();
        }
    }

    protected boolean hasSignInError() {
        return mGameHelper != null && mGameHelper.hasSignInError();
    }

    protected GameHelper.SignInFailureReason getSignInError() {
        return mGameHelper == null ? null : mGameHelper.getSignInError();
    }

    //=======================================RECOM================================================

    private boolean shouldGenerateRecom() {
        // Due when more than the "AutoRecomTimeout" preference has passed since the last
        // generation; the default is 86,400,000 ms, one day. With no stored time the difference
        // equals the full epoch time, so with the default timeout the first check is due.
        boolean shouldGenerate = false;
        if (isAutoRecomEnabled()) {
            long last_gen = getPrefs().getLong("LAST_RECOM_GENERATION", 0);
            long delay = System.currentTimeMillis() - last_gen;
            long timeout = getAutoRecomTimeut();
            if (delay > timeout) shouldGenerate = true;
        }
        return shouldGenerate;
    }

    private long getAutoRecomTimeut() {
        return getPrefs().getLong("AutoRecomTimeout", 86400000L);
    }

    /**
     * The generation time is written with commit before RecomUpdater starts, and
     * shouldGenerateRecom measures from it on the next check.
     */
    private void generateRecom() {
        getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
        Intent intent = new Intent(this, RecomUpdater.class);
        startService(intent);
    }

    //=======================================BANNERS==============================================

    protected View.OnClickListener onCreateOfflineBannerClickListener() {
        // Click on the placeholder image: with no ad loaded it opens the market page when online
        // and shows the offline alert otherwise; with an ad loaded it reacts only offline,
        // clearing stop_sound before the alert.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ads_loaded) {
                    if (!Settings.isOnline(getApplicationContext())) {
                        Settings.showAlertOffline(BaseAppCompatActivity.this);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getMarketUri()));
                        startActivity(intent);
                    }
                } else {
                    if (!Settings.isOnline(getApplicationContext())) {
                        stop_sound = false;
                        Settings.showAlertOffline(BaseAppCompatActivity.this);
                    }
                }
            }
        };
    }

    /**
     * Rebuilds the banner area for the current state. When ads are not blocked, it makes sure the
     * container holds a view of the provider's type: an empty container gets one, a container
     * holding the other SDK's view is cleared and refilled, and a container already holding the
     * right type is left alone. When ads are blocked, it empties the container and hides the
     * placeholder image.
     */
    protected void initAdBanner() {
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
            exa = (ImageView) findViewById(R.id.ad_image_exa);
            if (exa != null)
                exa.setImageResource(getBannerResID());
            // isTempAdblock blocks banners for this instance only, on top of the stored ad-block
            // state.
            if (!isAdBlocked() && !isTempAdblock) {
                AdProvider prov = getBannerProvider();

                if (rl != null) {
                    if (prov.prov.equals("VM")) {
                        if (rl.getChildCount() > 0) {
                            if (rl.getChildAt(0) instanceof com.google.android.gms.ads.AdView) {
                                rl.removeAllViews();
                                addDalvavelBanner(rl, prov.pubid);
                            }
                        } else {
                            addDalvavelBanner(rl, prov.pubid);
                        }
                    } else {
                        if (rl.getChildCount() > 0) {
                            if (rl.getChildAt(0) instanceof com.dalvavel.adsdk.AdDisplay) {
                                rl.removeAllViews();
                                addAdmobBanner(rl, prov.pubid);
                            }
                        } else {
                            addAdmobBanner(rl, prov.pubid);
                        }
                    }
                }
                if (exa != null) {
                    exa.setOnClickListener(onCreateOfflineBannerClickListener());
                }
            } else {
                if (rl != null && rl.getChildCount() > 0) {
                    rl.removeAllViews();
                }
                if (exa != null) {
                    exa.setVisibility(View.GONE);
                }
            }
            // hideBannerOffline hides the placeholder image in every case, even after the branches
            // above.
            if (hideBannerOffline() && exa != null) {
                exa.setVisibility(View.GONE);
            }
        }
    }

   /**
     * If used this method to set only one ad listener who observes call-backs for all invocations
     * @param listener - listener
     */
    protected void setAdMobBannerListener(AdListener listener){
        // The stored listener receives the AdMob banner events forwarded by addAdmobBanner and the
        // offline failure from onPostSetContentView.
        adListener = listener;
    }

    /**
     * Banner and interstitial requests both default to a plain request; subclasses override either
     * factory to customise that request.
     */
    protected AdRequest createDefaultAdMobReques(){
        return new AdRequest.Builder()
            .build();
    }

    protected AdRequest createAdMobBannerRequest(){
        return createDefaultAdMobReques();
    }

    protected AdRequest createAdMobInterstitialRequest(){
        return createDefaultAdMobReques();
    }

    /**
     * Adds a SMART_BANNER AdView whose listener hides the placeholder on load and shows it again
     * on failure unless hideBannerOffline, then forwards each event to adListener when one is set.
     */
    private void addAdmobBanner(RelativeLayout container, String provId) {
        com.google.android.gms.ads.AdView ad = new com.google.android.gms.ads.AdView(this);
        ad.setAdUnitId(provId);
        ad.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ads_loaded = true;
                if (exa != null) exa.setVisibility(View.GONE);
                super.onAdLoaded();
                if(adListener != null) adListener.onAdLoaded();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                ads_loaded = false;
                logWarn("FAILED TO LOAD ADS: " + errorCode);
                if (exa != null && !hideBannerOffline()) exa.setVisibility(View.VISIBLE);
                super.onAdFailedToLoad(errorCode);
                if(adListener != null) adListener.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdOpened() {
                if(adListener != null) adListener.onAdOpened();
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                if(adListener != null) adListener.onAdClosed();
                super.onAdClosed();
            }

            @Override
            public void onAdLeftApplication() {
                if(adListener != null) adListener.onAdLeftApplication();
                super.onAdLeftApplication();
            }
        });
        container.addView(ad);
        try {
            // Exceptions from loadAd are swallowed and the view stays in the container without an
            // ad.
            ad.loadAd(createAdMobBannerRequest());
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Adds an AdDisplay banner sized by getVMAdSize; no load callbacks are wired, so ads_loaded is
     * not changed for it.
     */
    private void addDalvavelBanner(RelativeLayout container, String provId) {
        AdDisplay ad = new AdDisplay(this, provId, getVMAdSize());
        container.addView(ad);
    }

    /**
     * Computed on the first call and cached: the height is 90 dp converted to pixels and the width
     * is the display width. At density 2.0 the height is (int)(90 × 2.0) = 180 px.
     */
    private SetAdSize getVMAdSize() {
        if (VMBanneSize == null) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                float density = getResources().getDisplayMetrics().density;
                int height = (int) (90.0f * density);
                int width = outMetrics.widthPixels;
                VMBanneSize = new SetAdSize(height, width);
            } else {
                float density = getResources().getDisplayMetrics().density;
                int height = (int) (90.0f * density);
                int width = outMetrics.widthPixels;
                VMBanneSize = new SetAdSize(width, height);
            }
        }
        return VMBanneSize;
    }


    /**
     * Acts on the first child of the ad container according to its type; a missing container or
     * any other failure is caught and printed.
     */
    protected void onResumeForBanner() {
        try {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
            if (rl.getChildCount() > 0) {
                if (rl.getChildAt(0) instanceof com.dalvavel.adsdk.AdDisplay) {
                    ((com.dalvavel.adsdk.AdDisplay) rl.getChildAt(0)).refreshAd();
                } else if (rl.getChildAt(0) instanceof com.google.android.gms.ads.AdView) {
                    com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) rl.getChildAt(0);
                    adView.resume();
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Requests a new ad only when the first child is an AdMob banner; other banner types are left
     * untouched.
     */
    protected void refreshAdBanner() {
        try {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
            if (rl.getChildCount() > 0 && !(rl.getChildAt(0) instanceof com.dalvavel.adsdk.AdDisplay)
                    && rl.getChildAt(0) instanceof com.google.android.gms.ads.AdView) {
                com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) rl.getChildAt(0);
                adView.loadAd(createAdMobBannerRequest());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Same child-type dispatch as onResumeForBanner, pausing an AdMob banner.
     */
    private void onPauseForBanner() {
        try {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
            if (rl.getChildCount() > 0) {
                if (rl.getChildAt(0) instanceof com.dalvavel.adsdk.AdDisplay) {
                    ((com.dalvavel.adsdk.AdDisplay) rl.getChildAt(0)).refreshAd();
                } else if (rl.getChildAt(0) instanceof com.google.android.gms.ads.AdView) {
                    com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) rl.getChildAt(0);
                    adView.pause();
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    //=========================INTERSTITIALS=====================================================

    protected boolean interstitial(int afterWhichTime, boolean loader) {
        // The overloads taking afterWhichTime request an ad only when Settings.countingTrigger
        // accepts the named trigger for that count, and return false otherwise; the rest go
        // straight to the three-argument core.
        return interstitial(afterWhichTime, INTERSTITIAL_TAG, loader);
    }

    /**
     * Counts under INTERSTITIAL_TAG and, unlike the other counting overloads, passes its own
     * timeout to the core.
     */
    protected boolean interstitial(int afterWhichTime, boolean loader, long timeout) {
        if (Settings.countingTrigger(getApplicationContext(), INTERSTITIAL_TAG, afterWhichTime)) {
            return interstitial(loader, null, timeout);
        }
        return false;
    }

    protected boolean interstitial(int afterWhichTime) {
        return interstitial(afterWhichTime, INTERSTITIAL_TAG, false);
    }

    protected boolean interstitial(int afterWhichTime, String triggerName) {
        return interstitial(afterWhichTime, triggerName, false);
    }

    protected boolean interstitial(int afterWhichTime, String triggerName, boolean loader) {
        if (Settings.countingTrigger(getApplicationContext(), triggerName, afterWhichTime)) {
            return interstitial(loader);
        }
        return false;
    }

    protected boolean interstitial(boolean loader) {
        return interstitial(loader, null, def_timeout);
    }

    protected boolean interstitial(int afterWhichTime, boolean loader, String triggerName, final AdListener listener) {
        if (Settings.countingTrigger(getApplicationContext(), triggerName, afterWhichTime)) {
            return interstitial(loader, listener, def_timeout);
        }
        return false;
    }

    protected boolean interstitial(int afterWhichTime, boolean loader, final AdListener listener) {
        return interstitial(afterWhichTime, loader, INTERSTITIAL_TAG, listener);
    }

    /**
     * Requests an interstitial unless ads are blocked or the device is offline, and returns true
     * once the request is scheduled, not when an ad shows. With timeout 10,000 ms, an ad that
     * loads at 4,000 ms is shown and the runnable at 10,000 ms only hides the loader; an ad that
     * loads at 12,000 ms is not shown because the runnable has already reported failure code 7864.
     */
    protected boolean interstitial(boolean loader, final AdListener listener, final long timeout) {
        if (Settings.isAdBlocked(getApplicationContext()) || !isOnline()) {
            return false;
        }
        // Stored in the shared field, so this timeout also applies to later calls that pass
        // def_timeout.
        def_timeout = timeout;

        // Runs once after the timeout; it always hides the loader and reports a failure only if
        // nothing else has resolved the request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            hideLoader();
            if (listener != null && !interstitial_done) {
                listener.onAdFailedToLoad(7864);
                interstitial_done = true;
            }
            }
        }, timeout);

        if (loader) {
            showLoader();
        }
        ads_start_time = System.currentTimeMillis();
        // Reset after the timeout runnable is posted but before loading starts, so the runnable
        // sees this request's state.
        interstitial_done = false;
        // The provider choice runs in a later post, after this method returns; "VM" selects the
        // splash-screen SDK and any other name selects AdMob.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                AdProvider prov = getInterstitialProvider();
                if (prov.prov.equals("VM")) {
                    onDalvavelInerstitial(prov.pubid, listener);
                } else {
                    onAdMobInterstitial(prov.pubid, listener);
                }
            }
        });
        return true;
    }

    /**
     * Closes any earlier splash ad before requesting a new one. A load that completes in time is
     * shown and reported as loaded; a late one is reported as failure 7864 unless already
     * resolved. An error in time is reported with the fixed code 5555, while a late error is left
     * to the timeout runnable.
     */
    private void onDalvavelInerstitial(String providerID, final AdListener listener) {
        if (dalvavelSplashScreen != null)
            dalvavelSplashScreen.close();
        dalvavelSplashScreen = new DalvavelSplashScreen(this, providerID, new DalvavelSplashScreenListener() {
            @Override
            public void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen) {
                long diff = System.currentTimeMillis() - ads_start_time;
                if (diff < def_timeout) {
                    interstitial_done = true;
                    dalvavelSplashScreen.show();
                    if (listener != null)
                        listener.onAdLoaded();
                    hideLoader();
                } else {
                    Log.w("Ads Failed", "timeout: " + def_timeout);
                    if (listener != null && !interstitial_done)
                        listener.onAdFailedToLoad(7864);
                    interstitial_done = true;
                    hideLoader();
                }
            }

            @Override
            public void onLoadRequestError(DalvavelSplashScreen dalvavelSplashScreen, DalvavelError dalvavelError) {
                long diff = System.currentTimeMillis() - ads_start_time;
                if (diff < def_timeout) {
                    interstitial_done = true;
                    logWarn("Interstitial Failed To Load ErrocCode:" + dalvavelError.name());
                    if (listener != null)
                        listener.onAdFailedToLoad(5555);
                    hideLoader();
                }
            }
        }, false, false, false);
        dalvavelSplashScreen.requestAd();
    }

    /**
     * A load in time marks the request done and shows the ad. A late load calls
     * onAdFailedToLoad(7864), whose own elapsed-time check skips reporting because the timeout
     * runnable already did. Closing the ad or leaving the app hides the loader.
     */
    private void onAdMobInterstitial(String providerID, final AdListener listener) {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(providerID);
        AdRequest adRequest = createAdMobInterstitialRequest();
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitial_done = true;
                long diff = System.currentTimeMillis() - ads_start_time;
                if (diff < def_timeout) {
                    interstitial.show();
                    if (listener != null)
                        listener.onAdLoaded();
                } else {
                    Log.w("Ads Failed", "timeout: " + def_timeout);
                    onAdFailedToLoad(7864);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                long diff = System.currentTimeMillis() - ads_start_time;
                if (diff < def_timeout) {
                    interstitial_done = true;
                    logWarn("Interstitial Failed To Load ErrocCode:" + errorCode);
                    if (listener != null)
                        listener.onAdFailedToLoad(errorCode);
                    hideLoader();
                }
            }

            @Override
            public void onAdLeftApplication() {
                logWarn("Interstitial Left Application");
                if (listener != null)
                    listener.onAdLeftApplication();
                hideLoader();
            }

            @Override
            public void onAdClosed() {
                logWarn("Interstitial Closed");
                if (listener != null)
                    listener.onAdClosed();
                hideLoader();
            }
        });
        interstitial.loadAd(adRequest);
    }

    /**
     * Current AdMob interstitial, replaced on every AdMob request.
     */
    private InterstitialAd interstitial;

    protected boolean interstitial() {
        return interstitial(false);
    }

    //=========================MISC==============================================================

    protected void otherApps() {
        if (Settings.isOnline(getApplicationContext())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getMarketUri()));
            try{
                startActivity(intent);
            }catch(Exception e){
                // Appending "" turns a null message into the text "null", so contains() can run on
                // it.
                String msg = e.getMessage()+"";
                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this);
                if(msg.contains("samsungapps")){
                    b.setMessage(getString(R.string.other_apps_failed_samsung));
                }else if(msg.contains("amzn://")){
                    b.setMessage(getString(R.string.other_apps_failed_amazon));
                }else{
                    b.setMessage(getString(R.string.other_apps_failed_gplay));
                }
                b.setTitle(R.string.other_apps_failed_title);
                b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                b.setCancelable(false);
                b.show();
            }
        } else {
            Settings.showAlertOffline(this);
        }
    }


    /**
     * Reads the stored ad-block flag on each call; isTempAdblock is not included.
     */
    protected boolean isAdBlocked() {
        return Settings.isAdBlocked(getApplicationContext());
    }

    /**
     * Hands the app name, market and Play links and developer mail to Settings.rateUs.
     */
    public void rateUs() {
        Settings.rateUs(this, getApplicationName(), getMarketLink(), getGooglePlayLink(), getDeveloperMail());
    }

    /**
     * labelRes is 0 when the manifest label is a literal string, so nonLocalizedLabel is used
     * instead of a resource.
     */
    public String getApplicationName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }

    /**
     * Clears stop_sound so background sound continues while sharing, then hands the app name and
     * every store link to Settings.shareAll.
     */
    protected void share() {
        stop_sound = false;
        String appName = appName();
        String GPlink = getGooglePlayLink();
        String SAlink = getSamsungAppsLink();
        String ASlink = getAppStoreLink();
        String WPlink = getWindowsPhoneLink();
        Settings.shareAll(this, appName, GPlink, SAlink, ASlink, WPlink);
    }

    /**
     * Opens the page link in a browser and calls the onFacebookEntered hook; offline it shows the
     * alert with stop_sound cleared.
     */
    protected void fblike() {
        if (isOnline()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.applib_exa_fblink)));
            startActivity(browserIntent);
            onFacebookEntered();
        } else {
            stop_sound = false;
            showAlertOffline();
        }
    }

    protected boolean isOnline() {
        return Settings.isOnline(getApplicationContext());
    }

    protected void showAlertOffline() {
        stop_sound = false;
        Settings.showAlertOffline(this);
    }

    protected void showLoader() {
        // Creates a new transparent, full-screen, non-cancelable loader only when none is showing,
        // so overlapping calls share one dialog; hideLoader dismisses it and drops the reference.
        if (pdialog == null || !pdialog.isShowing()) {
            pdialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            pdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            pdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pdialog.setCancelable(false);
            pdialog.setContentView(R.layout.loader_layout);
            pdialog.show();
        }
    }

    protected void hideLoader() {
        if (pdialog != null) {
            if (pdialog.isShowing()) {
                try {
                    pdialog.dismiss();
                } catch (Exception e) {
                    ;
                }
            }
            pdialog = null;
        }
    }

    /**
     * Receiver registered in appLibOnCreate for the actions in its filter: two AlertActivity
     * actions finish this screen, one starts the ad-block purchase, rate-us and share call their
     * hooks, and the config update reloads server_features.
     */
    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST": {
                    finish();
                    break;
                }
                case "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK": {
                    buyAdblock();
                    break;
                }
                case "RATE_US_CLICKED": {
                    onRateUsClicked();
                    break;
                }
                case "SHARE_SELECTED": {
                    onShareAppSelected();
                    break;
                }
                case "com.rennenia.applib.activity.AlertActivity.A4UCLOSING": {
                    finish();
                    break;
                }
                case "a4u_config_updated": {
                    server_features = getPrefs().getInt("Feat", default_server_features);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Lazily caches the preferences returned by Settings on first use.
     */
    protected SharedPreferences getPrefs(){
        return prefs == null ? (prefs = Settings.getPrefs(getApplicationContext())) : prefs;
    }

    /**
     * Runnable that initialises a PlusOneButton with the +1 link and starts the +1 or undo intent
     * for a result, so onActivityResult can tell the two apart by request code; intents with any
     * other action are ignored.
     */
    protected class InitGooglePlus implements Runnable {
        PlusOneButton plus;

        public InitGooglePlus(PlusOneButton plus) {
            this.plus = plus;
        }

        @Override
        public void run() {
            plus.initialize(getGooglePlusLink(), new PlusOneButton.OnPlusOneClickListener() {
                @Override
                public void onPlusOneClick(Intent intent) {
                    if (intent != null && intent.getAction() != null) {
                        if (intent.getAction().equals("com.google.android.gms.plus.action.PLUS_ONE")) {
                            BaseAppCompatActivity.this.startActivityForResult(intent, GOOGLE_PLUS_ONE_PLUS_REQUEST_CODE);
                        } else if (intent.getAction().equals("com.google.android.gms.plus.action.UNDO_PLUS_ONE")) {
                            BaseAppCompatActivity.this.startActivityForResult(intent, GOOGLE_PLUS_UNDO_PLUS_REQUEST_CODE);
                        }
                    }
                }
            });
        }
    }

}
