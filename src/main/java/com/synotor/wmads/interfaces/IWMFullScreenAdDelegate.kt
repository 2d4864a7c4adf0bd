/*
 * WMAdColony calls adDidShow when the ad opens and adDidHide when it closes.
 */
package com.synotor.wmads.interfaces

import android.app.Activity

/**
 * Told when a full-screen ad shows and when it closes.
 */
interface IWMFullScreenAdDelegate {
    val activityContext: Activity

    fun adDidShow()
    fun adDidHide()
}
