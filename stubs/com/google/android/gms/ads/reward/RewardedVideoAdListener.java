package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' RewardedVideoAdListener: what a RewardedVideoAd reports, on the
 * main thread. A shown video reports opened, started, completed, rewarded, then closed.
 */
public interface RewardedVideoAdListener {
    public void onRewardedVideoAdLoaded();
    public void onRewardedVideoAdOpened();
    public void onRewardedVideoStarted();
    public void onRewardedVideoAdClosed();
    public void onRewarded(RewardItem reward);
    public void onRewardedVideoAdLeftApplication();
    public void onRewardedVideoAdFailedToLoad(int errorCode);
    public void onRewardedVideoCompleted();
}
