/*
 * Sets up app-wide services when the process starts and offers static helpers that the rest of the
 * app calls. These cover a database adapter that is reopened on demand, ad-network and analytics
 * setup that activities invoke, and lookup of localized strings and drawables. Each string lookup
 * rebuilds a Resources object from the language stored in preferences, so text follows the in-app
 * language rather than the device locale. Activity lifecycle callbacks record the latest phase in
 * stateOfLifeCycle. onTrimMemory checks that phase, and the screen-off receiver ignores it, when
 * they report the app as closed to LifeManager.
 */
package com.synotor.moneyquiz.classes;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.StringRes;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.synotor.admediation.WMAdMediation;
import com.synotor.moneyquiz.CrashActivity;
import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.billing.InApp;
import com.synotor.moneyquiz.db.DBAdapter;
import com.synotor.moneyquiz.utils.Constants;
import com.synotor.moneyquiz.utils.FacebookManager;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.security.WMSecurityManager;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.networks.WMAdColony;
import com.synotor.wmads.networks.WMAdMob;
import com.synotor.wmads.networks.WMSuperAd;
import com.synotor.wmads.networks.WMUnityAds;
import com.synotor.wmads.utils.WMDictionary;
import com.synotor.wmanalytics.WMAnalyticsManager;
import com.synotor.wmanalytics.trackers.WMGAITracker;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Locale;

public class App extends Application implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    /**
     * Assigned in onCreate, and every static helper dereferences it, so none of them may be called
     * before onCreate has run.
     */
    protected static App _instance;
    /**
     * Opened in onCreate, and rebuilt by DB() after RecreateDB sets it to null.
     */
    protected static DBAdapter _db;

    /**
     * Replaced by buildResources on every localized lookup, so it always holds the language read
     * by the most recent call.
     */
    private static Resources _localizedResources;

    /**
     * Set when the screen turns off, or when onTrimMemory arrives after the last activity stopped;
     * cleared when any activity is created or destroyed.
     */
    public static boolean wasInBackground;
    public static boolean isRunningLowOnMemory;
    public static boolean isPopUpShowing;
    public static boolean isFirstGame = true;
    public static boolean didQuitGame;
    public static boolean shouldShowAd = false;
    public static boolean showRateApp = false;
    /**
     * Holds the name of the latest activity lifecycle callback. It starts empty, so a trim before
     * any activity exists does not report a close.
     */
    public static String stateOfLifeCycle = "";
    /**
     * isApplicationSentToBackground returns the negation of this flag.
     */
    public static boolean hasFocus = true;
    public static boolean firstRunSinceClose = true;

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_LOW sets the flag; every other level, more severe ones
        // included, clears it.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            isRunningLowOnMemory = true;
        } else {
            isRunningLowOnMemory = false;
        }

        // A trim that arrives while the last recorded phase is Stop counts as the app going to
        // background, and each such trim call notifies LifeManager again.
        if (stateOfLifeCycle.equals("Stop")) {
            wasInBackground = true;
            Log.e("onTrimMemory", "App close");
            LifeManager.onAppClosed();
        }
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();
        _instance = this;

        // Two crashes less than 2000 ms apart count as one, and crashes open CrashActivity.
        CaocConfig.Builder.create()
                .minTimeBetweenCrashesMs(2000) // Minimum time between 2 crashes to be recognized as different crashes.
                .errorActivity(CrashActivity.class).apply();

        Fabric.with(this, new Crashlytics());

        FacebookManager.init(_instance.getApplicationContext());
        // With this registration, every activity's lifecycle updates stateOfLifeCycle and
        // wasInBackground.
        registerActivityLifecycleCallbacks(this);

        BroadcastReceiver screenOffReceiver = new ScreenOffReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);

        WMSecurityManager.setSecurityKey("SECURITY_KEY_PLACEHOLDER");

        // Opened with the short language code from preferences; DB() builds the adapter the same
        // way, so a recreated adapter picks up the current language setting.
        _db = new DBAdapter(this, PreferencesManager.getLanguageShort());
        _db.open();
        L.writeDebugLogs(true);

        // Decoded images in memory are capped at 480x800, the memory cache at 10 MB, the disk
        // cache at 100 MB, with 10 loader threads.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .writeDebugLogs()
                .memoryCacheSize(10 * 1024 * 1024)
                .diskCacheSize(100 * 1024 * 1024)
                .threadPoolSize(10)
                .build();
        ImageLoader.getInstance().init(config);
        // Both caches are emptied on every process start, so cached images do not carry over
        // between launches.
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();

        // Runs after the database has been opened.
        LifeManager.init();
        InApp.init();
    }

    /**
     * Creates and opens the adapter when none exists; because the method is synchronized on the
     * class, concurrent callers share one instance.
     */
    public static synchronized DBAdapter DB() {
        if (_db == null) {
            _db = new DBAdapter(getContext(), PreferencesManager.getLanguageShort());
            _db.open();
        }
        return _db;
    }

    /**
     * Closes the current adapter, logging any close error, then opens a new one. It does nothing
     * when no adapter exists yet, which leaves the first open to DB().
     */
    public static synchronized void RecreateDB() {
        if (_db != null) {
            try {
                _db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            _db = null;
            DB();
        }
    }

    public static void initAnalytics(Activity activity) {
        WMGAITracker tracker = WMGAITracker.Companion.init(activity, false, true);
        WMAnalyticsManager.Companion.addTracker(tracker);

    }

    /**
     * Reads the configured network names, builds an ad object for each and appends it to the
     * manager's existing lists rather than replacing them. setPremium runs before any network is
     * started.
     */
    public static void initAdNetworks(Activity activity) {
        WMAdMediation.setAppId(Constants.WM_CP_APP_ID);
        WMAdMediation.setUpdateEveryXDays(7);
        WMAdMediation.init(getContext());
        WMAdManager.Companion.setPremium(PreferencesManager.IsPremium());
        ArrayList<String> fullScreenNetworks = WMAdMediation.getFullScreenNetworks();
        ArrayList<String> rewardVideoNetworks = WMAdMediation.getRewardVideosNetworks();
        WMAdMediation.sync(getContext());

        for (String network : fullScreenNetworks) {
            // Names that initAdNetworkForString does not recognise return null and are skipped
            // here.
            WMSuperAd ad = initAdNetworkForString(activity, network, false);
            if (ad != null) {
                WMAdManager.Companion.getFullScreenNetworks().add(ad);
            }
        }

        for (String network : rewardVideoNetworks) {
            WMSuperAd ad = initAdNetworkForString(activity, network, true);
            if (ad != null) {
                WMAdManager.Companion.getRewardVideosNetworks().add(ad);
            }
        }

        // If no configured full-screen network could be built, AdMob is used alone.
        if (WMAdManager.Companion.getFullScreenNetworks().size() == 0) {
            WMAdManager.Companion.getFullScreenNetworks().add(initAdNetworkForString(activity, "AdMob", false));
        }

        // If no reward network could be built, Unity and then AdColony are added in that order.
        if (WMAdManager.Companion.getRewardVideosNetworks().size() == 0) {
            WMAdManager.Companion.getRewardVideosNetworks().add(initAdNetworkForString(activity, "Unity", true));
            WMAdManager.Companion.getRewardVideosNetworks().add(initAdNetworkForString(activity, "AdColony", true));
        }
    }

    /**
     * Maps a network name to a started ad network, or null for any other name. The video flag is
     * not read, and each network starts with the same two fixed booleans. AdMob receives the
     * application, while Unity and AdColony receive the activity.
     */
    public static WMSuperAd initAdNetworkForString(Activity activity, String network, boolean video) {
        WMSuperAd superAd = null;

        switch (network) {
            case "AdMob":
                // Keys and values pair up by position, so the location array and the string array
                // must stay the same length and order.
                WMDictionary dictionary = WMDictionary.Companion.initWithKeysAndValues(new WMSuperAd.WMAdsLocation[]{WMSuperAd.WMAdsLocation.AppId, WMSuperAd.WMAdsLocation.FullScreenDefault}
                        , new String[]{getMyString(R.string.admobAppId), getMyString(R.string.admobId)});
                superAd = WMAdMob.Companion.startFullScreenNetwork(_instance, dictionary, false, true);
                break;

            case "Unity":
                dictionary = WMDictionary.Companion.initWithKeysAndValues(new WMSuperAd.WMAdsLocation[]{WMSuperAd.WMAdsLocation.FullScreenDefault, WMSuperAd.WMAdsLocation.VideoDefault},
                        new String[]{getMyString(R.string.unityZoneIdDefault), getMyString(R.string.unityZoneIdRewardVideoDefault)});
                superAd = WMUnityAds.Companion.startFullScreenNetwork(activity, getMyString(R.string.unityAppId), dictionary, false, true);
                break;

            case "AdColony":
                dictionary = WMDictionary.Companion.initWithKeysAndValues(new WMSuperAd.WMAdsLocation[]{WMSuperAd.WMAdsLocation.VideoDefault},
                        new String[]{getMyString(R.string.adcolonyZoneId)});
                superAd = WMAdColony.Companion.startFullScreenNetwork(activity, getMyString(R.string.adcolonyAppId), dictionary, false, true);
                break;
        }

        return superAd;
    }

    public static boolean isApplicationSentToBackground() {
        return !hasFocus;
    }

    // Functions to access resources
    public static Resources getMyResources() {
        return _instance.getResources();
    }

    public static Context getContext() {
        return _instance.getBaseContext();
    }

    public static String getMyString(int stringID) {
        return getMyString(stringID, null);
    }

    /**
     * args is passed as the single format argument, if there is one.
     */
    public static String getMyString(int stringID, String args) {
        return getLocalizedString(stringID, args);
    }

    public static String getLocalizedString(String stringName) {
        return getLocalizedString(stringName, null);
    }

    public static String getLocalizedString(String stringName, String args1) {
        return getLocalizedString(stringName, args1, null);
    }

    /**
     * getIdentifier returns 0 for an unknown name, so getString then throws and the lookup falls
     * through to the "#NA#" result.
     */
    public static String getLocalizedString(String stringName, String args1, String args2) {
        return getLocalizedString(_instance.getResources().getIdentifier(stringName, "string", _instance.getPackageName()), args1, args2);
    }

    public static String getLocalizedString(@StringRes int resId) {
        return getLocalizedString(resId, null);
    }

    public static String getLocalizedString(@StringRes int resId, String args1) {
        return getLocalizedString(resId, args1, null);
    }

    /**
     * Rebuilds the locale resources, then formats with zero, one or two arguments. If args1 is
     * null, no formatting happens even when args2 is set. Any exception sends a "Missing string"
     * analytics event and returns "#NA#".
     */
    public static String getLocalizedString(@StringRes int resId, String args1, String args2) {
        try {
            buildResources(PreferencesManager.getLanguage());
            if (args1 == null)          return _localizedResources.getString(resId);
            else if (args2 == null)     return _localizedResources.getString(resId, args1);
            else                        return _localizedResources.getString(resId, args1, args2);

        } catch (Exception e) {
            WMAnalyticsManager.Companion.sendEvent("Missing string", "ID: " + resId, "-");
            return "#NA#";
        }
    }

    /**
     * Prefers "<name>_tablet" when the isTablet boolean is true and that drawable exists. For
     * example, "coin" becomes "coin_tablet" on a tablet. The method returns 0 when neither
     * drawable exists.
     */
    public static int getMyDrawable(String drawableName) {
        int id = getMyResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
        if (getMyResources().getBoolean(R.bool.isTablet)) {
            int tabletId = getMyResources().getIdentifier(drawableName + "_tablet", "drawable", getContext().getPackageName());
            if (tabletId != -1 && tabletId != 0) {
                id = tabletId;
            }
        }
        return id;
    }

    /**
     * Parses "lang_COUNTRY". "pt_BR" gives pt and BR, and null gives en and US. "es" on an es_MX
     * device gives es and MX, while "es" on a de_DE device gives es with an empty country.
     */
    private static void buildResources(String languageStr) {
        String lang = "en";
        String country = "US";

        if (languageStr != null) {
            String[] split = languageStr.split("_");

            lang    = split[0];
            country = split.length > 1 ? split[1] : "";

            if (country.equals("") && lang.equals("es")) {
                if (Locale.getDefault().getLanguage().startsWith("es")) {
                    country = Locale.getDefault().getCountry();
                }
            }
        }

        Resources myResources = getMyResources();
        AssetManager assets   = myResources.getAssets();
        DisplayMetrics dm     = myResources.getDisplayMetrics();

        // Copies the current configuration so that everything except the locale, such as density
        // and orientation, is kept; assets and display metrics are shared with the app's
        // resources.
        Configuration config = new Configuration(myResources.getConfiguration());
        config.locale = new Locale(lang, country);

        _localizedResources = new Resources(assets, dm, config);
    }

    /**
     * Creating any activity counts as being in the foreground again.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        wasInBackground = false;
        stateOfLifeCycle = "Create";
    }

    @Override
    public void onActivityStarted(Activity activity) {
        stateOfLifeCycle = "Start";
    }

    @Override
    public void onActivityResumed(Activity activity) {
        stateOfLifeCycle = "Resume";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        stateOfLifeCycle = "Pause";
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stateOfLifeCycle = "Stop";
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying an activity clears the flag as well, so the next trim or screen-off has to
        // set it again.
        wasInBackground = false;
        stateOfLifeCycle = "Destroy";
    }

    /**
     * Reports a close whenever the screen turns off, whatever the lifecycle phase, unlike
     * onTrimMemory, which requires Stop.
     */
    class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            App.wasInBackground = true;
            Log.e("onTrimMemory", "App close");
            LifeManager.onAppClosed();
        }
    }
}
