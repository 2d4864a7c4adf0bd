package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in for Google Mobile Ads' MobileAds: hands out the one rewarded video ad of the process.
 */
public class MobileAds {

    private static RewardedVideoAd _rewardedVideoAd;

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (_rewardedVideoAd == null)
            _rewardedVideoAd = new RewardedVideoAd();
        return _rewardedVideoAd;
    }
}
