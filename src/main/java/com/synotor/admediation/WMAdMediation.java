/*
 * Keeps comma-joined lists of network names in one private preferences file, with every key ending
 * in the current appId so the orders of several apps can sit side by side. init must run before
 * sync, because sync reads prefs directly, while the getters return an empty list until init has
 * run. setAppId should also come first: until then appId is 0 and every key ends in 0.
 */
package com.synotor.admediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the order of the ad networks for full-screen ads and rewarded videos, by name, and the
 * time of the last sync, in SharedPreferences. There are no lists at first, so the app's
 * fallbacks apply.
 *
 * The order comes from the maker's mediation server, which cannot be reached from this project.
 * sync() therefore makes no network call: when an update is due it stores the lists it already
 * has again, with the time of the sync.
 */
public class WMAdMediation {

    private static final String PREFS_NAME = "wm_ad_mediation";
    private static final String KEY_FULL_SCREEN = "full_screen_networks_";
    private static final String KEY_REWARD_VIDEOS = "reward_videos_networks_";
    private static final String KEY_LAST_SYNC = "last_sync_";

    /**
     * Shared by all calls: the key suffix, the sync period in days, and the preferences that init
     * opens.
     */
    private static int appId;
    private static int updateEveryXDays;
    private static SharedPreferences prefs;

    public static void setAppId(int id) {
        appId = id;
    }

    public static void setUpdateEveryXDays(int days) {
        updateEveryXDays = days;
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static ArrayList<String> getFullScreenNetworks() {
        return readList(KEY_FULL_SCREEN + appId);
    }

    public static ArrayList<String> getRewardVideosNetworks() {
        return readList(KEY_REWARD_VIDEOS + appId);
    }

    /**
     * Does nothing until updateEveryXDays have passed since the last sync.
     */
    public static void sync(Context context) {
        long now = System.currentTimeMillis();
        long lastSync = prefs.getLong(KEY_LAST_SYNC + appId, 0);
        // The period is worked out in long arithmetic, so 3 days gives 3 × 86,400,000 =
        // 259,200,000 ms. With no stored time lastSync is 0, so the first sync writes at once for
        // any usual period, and a period of 0 days makes every call write.
        if (now - lastSync < updateEveryXDays * 24L * 60 * 60 * 1000) return;

        prefs.edit()
                .putString(KEY_FULL_SCREEN + appId, TextUtils.join(",", getFullScreenNetworks()))
                .putString(KEY_REWARD_VIDEOS + appId, TextUtils.join(",", getRewardVideosNetworks()))
                .putLong(KEY_LAST_SYNC + appId, now)
                .apply();
    }

    private static ArrayList<String> readList(String key) {
        ArrayList<String> list = new ArrayList<>();
        String stored = prefs == null ? "" : prefs.getString(key, "");
        if (!TextUtils.isEmpty(stored)) {
            // split drops trailing empty strings, so a,b, gives [a, b]. An empty or missing value
            // never reaches split, so the list stays empty instead of holding one empty name.
            list.addAll(Arrays.asList(stored.split(",")));
        }
        return list;
    }
}
