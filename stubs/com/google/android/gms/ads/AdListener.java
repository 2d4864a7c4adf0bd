package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: what an InterstitialAd reports. Subclasses override
 * the calls they need; each runs on the main thread.
 */
public abstract class AdListener {
    public void onAdLoaded() { }
    public void onAdFailedToLoad(int errorCode) { }
    public void onAdOpened() { }
    public void onAdLeftApplication() { }
    /**
     * Lacks the library's onAdClicked and onAdImpression.
     */
    public void onAdClosed() { }
}
