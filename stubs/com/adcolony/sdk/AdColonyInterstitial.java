// Stand-in for the AdColony SDK's AdColonyInterstitial: one filled ad. Showing it
// opens it, grants its reward to the reward listener, then closes it, each step posted on
// the main Looper. An ad shows once.
package com.adcolony.sdk;

public class AdColonyInterstitial {

    private final AdColonyInterstitialListener listener;
    private boolean shown = false;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean show() {
        if (shown) return false;
        shown = true;
        final AdColonyInterstitial ad = this;
        AdColony.post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(ad);
            }
        });
        AdColony.post(new Runnable() {
            @Override
            public void run() {
                AdColonyRewardListener rewardListener = AdColony.getRewardListener();
                // Every show grants a successful reward, even for a zone with no reward set up,
                // unlike the SDK.
                if (rewardListener != null) rewardListener.onReward(new AdColonyReward(true));
            }
        });
        AdColony.post(new Runnable() {
            @Override
            public void run() {
                listener.onClosed(ad);
            }
        });
        return true;
    }
}
