// Stand-in for the AdColony SDK (com.adcolony.sdk.AdColony), which is not available here. It
// serves its own ads: a request for a configured zone is filled, any other is not. Results are
// posted on the main Looper, as the SDK reports them on the UI thread.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {

    private static String appId;
    private static final Set<String> zoneIds = new HashSet<>();
    private static AdColonyRewardListener rewardListener;

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        if (activity == null || appId == null || appId.isEmpty()) return false;
        AdColony.appId = appId;
        AdColony.zoneIds.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    /**
     * False when the SDK is not configured. Otherwise the listener later gets onRequestFilled for a
     * configured zone and onRequestNotFilled for any other.
     */
    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        if (appId == null) return false;
        // The fill decision is made here on the next main-Looper turn with no network request,
        // unlike the SDK, which fetches the ad from its servers.
        post(new Runnable() {
            @Override
            public void run() {
                if (zoneIds.contains(zoneId)) {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone());
                }
            }
        });
        return true;
    }
}
