package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for Unity Ads: full-screen and video placements served without Unity's servers. After
 * initialize (finished on the main looper) every placement is ready except while an ad shows.
 * show() reports onUnityAdsStart, then onUnityAdsFinish(COMPLETED) as if watched to the end, then
 * onUnityAdsReady for the placement again; each call is posted to the main looper, in that order.
 * show() before initialize or while another ad shows reports onUnityAdsError.
 */
public class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    private static final Handler _handler = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener _listener;
    private static boolean _isInitialized = false;
    private static boolean _isShowing = false;
    private static boolean _debugMode = false;

    /**
     * gameId is only logged and the activity unused; Unity Ads fetches the game's configuration
     * and ads at this point.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        _listener = listener;
        log("initialize game " + gameId);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _isInitialized = true;
            }
        });
    }

    public static void setDebugMode(boolean debugMode) {
        _debugMode = debugMode;
    }

    public static boolean isReady(String placementId) {
        // Any non-empty placement counts as ready, not just one with a loaded ad.
        return _isInitialized && !_isShowing && placementId != null && placementId.length() > 0;
    }

    public static void show(Activity activity, final String placementId) {
        log("show " + placementId);
        if (!isReady(placementId)) {
            final UnityAdsError error = _isInitialized ? UnityAdsError.SHOW_ERROR : UnityAdsError.NOT_INITIALIZED;
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_listener != null) _listener.onUnityAdsError(error, "Placement " + placementId + " is not ready");
                }
            });
            return;
        }
        _isShowing = true;
        // No ad is displayed, and the finish state is always COMPLETED.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) _listener.onUnityAdsStart(placementId);
            }
        });
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _isShowing = false;
                if (_listener != null) _listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) _listener.onUnityAdsReady(placementId);
            }
        });
    }

    private static void log(String msg) {
        if (_debugMode)
            Log.d("UnityAds", msg);
    }
}
