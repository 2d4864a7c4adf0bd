/*
 * WMAdColony calls onWillDisplayRewardVideo when the ad opens, rewardVideoGiveReward from its
 * reward listener, and videoDidHide when the ad closes.
 */
package com.synotor.wmads.interfaces

import android.app.Activity

/**
 * Told about each step of a rewarded video: display, start, reward, close, or an error.
 */
interface IWMRewardVideoDelegate {
    val activityContext: Activity

    fun onWillDisplayRewardVideo()
    fun onWillStartRewardVideo()
    fun rewardVideoGiveReward(didComplete: Boolean)
    fun videoDidHide()
    fun onVideoError()
}
