package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (legacy API): a full-screen ad served without an
 * ad server. loadAd fills at once for any ad unit id (an empty id fails with
 * ERROR_CODE_INVALID_REQUEST); show() on a loaded ad reports onAdOpened and then, as if the user
 * closed it, onAdClosed. Each listener call is posted to the main looper. An ad shows once.
 */
public class InterstitialAd {

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private String _adUnitId;
    private AdListener _adListener;
    private boolean _isLoaded = false;

    public InterstitialAd(Context context) { }

    public String getAdUnitId() { return _adUnitId; }
    /**
     * Can be set again here; the library throws IllegalStateException when an ad unit id is set a
     * second time.
     */
    public void setAdUnitId(String adUnitId) { _adUnitId = adUnitId; }

    public AdListener getAdListener() { return _adListener; }
    public void setAdListener(AdListener adListener) { _adListener = adListener; }

    public boolean isLoaded() { return _isLoaded; }

    public void loadAd(AdRequest adRequest) {
        Log.d("InterstitialAd", "loadAd " + _adUnitId + " " + adRequest);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // An unset or empty id reports ERROR_CODE_INVALID_REQUEST here, whereas the
                // library throws IllegalStateException when loadAd is called before an ad unit id
                // is set.
                if (TextUtils.isEmpty(_adUnitId)) {
                    if (_adListener != null) _adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                _isLoaded = true;
                if (_adListener != null) _adListener.onAdLoaded();
            }
        });
    }

    public void show() {
        if (!_isLoaded) {
            Log.w("InterstitialAd", "The interstitial has not loaded.");
            return;
        }
        _isLoaded = false;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_adListener != null) _adListener.onAdOpened();
            }
        });
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_adListener != null) _adListener.onAdClosed();
            }
        });
    }
}
