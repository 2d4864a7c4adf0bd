package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads' RewardedVideoAd (legacy API): a rewarded video served without an
 * ad server. loadAd fills at once for any ad unit id (an empty id fails with
 * ERROR_CODE_INVALID_REQUEST) and reports onRewardedVideoAdLoaded; show() on a loaded video plays
 * it through: opened, started, completed, onRewarded, then closed. Each listener call is posted
 * to the main looper, in that order. A video shows once; destroy drops the listener and the video.
 */
public class RewardedVideoAd {

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener _listener;
    private boolean _isLoaded = false;

    public RewardedVideoAd() { }

    public RewardedVideoAdListener getRewardedVideoAdListener() { return _listener; }
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { _listener = listener; }

    public boolean isLoaded() { return _isLoaded; }

    public void loadAd(final String adUnitId, AdRequest adRequest) {
        Log.d("RewardedVideoAd", "loadAd " + adUnitId + " " + adRequest);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // With no listener set, the video never counts as loaded here, whereas the library
                // loads it whether or not a listener is set.
                if (_listener == null) return;
                if (TextUtils.isEmpty(adUnitId)) {
                    _listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                _isLoaded = true;
                _listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public void show() {
        if (!_isLoaded) {
            Log.w("RewardedVideoAd", "The rewarded video has not loaded.");
            return;
        }
        _isLoaded = false;
        // Always grants one "coins" here; the library grants the reward set for the ad unit.
        final RewardItem reward = new RewardItem("coins", 1);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener == null) return;
                _listener.onRewardedVideoAdOpened();
                _listener.onRewardedVideoStarted();
                _listener.onRewardedVideoCompleted();
                Log.d("RewardedVideoAd", "Reward: " + reward);
                _listener.onRewarded(reward);
            }
        });
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) _listener.onRewardedVideoAdClosed();
            }
        });
    }

    /** The stand-in plays no video, so there is nothing to pause or resume. */
    public void resume(Context context) { }
    public void pause(Context context) { }

    public void destroy(Context context) {
        _listener = null;
        _isLoaded = false;
    }
}
