/*
 * Declares what every ad network must implement and gives it helpers for reporting back. The
 * manager asks a network for ads by location through the abstract members. The network answers
 * through the protected helpers, which forward to WMAnalyticsManager and WMAdManager. The
 * lifecycle members receive an Activity, and onBackPressed returns a Boolean to its caller.
 */
package com.synotor.wmads.networks

import android.app.Activity
import android.content.Context
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmanalytics.WMAnalyticsManager

/**
 * Base of every ad network. WMAdManager only talks to networks through these members.
 */
abstract class WMSuperAd {

    enum class WMAdsLocation { AppId, FullScreenDefault, VideoDefault, VideoHome }

    /**
     * The name of each value becomes the second word of the analytics action built in sendEvent;
     * for example Click gives "<subclass name> Click".
     */
    enum class WMAdsAnalyticsNotifications { Load, Show, Error, Click }

    abstract fun isLoaded(location: WMAdsLocation): Boolean
    abstract fun loadFullScreenAds(context: Context, location: WMAdsLocation): Boolean
    abstract fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMAdsLocation): Boolean
    abstract fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMAdsLocation): Boolean
    abstract fun checkRewardVideo(location: WMAdsLocation): Boolean
    abstract fun cacheRewardVideo(location: WMAdsLocation, reload: Boolean)
    abstract fun hasLocation(location: WMAdsLocation): Boolean
    abstract fun updateUserConsent(needConsent: Boolean, userGaveConsent: Boolean)

    abstract fun onCreate(activity: Activity)
    abstract fun onStart(activity: Activity)
    abstract fun onResume(activity: Activity)
    abstract fun onPause(activity: Activity)
    abstract fun onStop(activity: Activity)
    abstract fun onDestroy(activity: Activity)
    abstract fun onBackPressed(): Boolean

    /**
     * Reports to analytics as category "Ads" or "Video Ads", action "<network> <notification>".
     */
    protected fun sendEvent(notification: WMAdsAnalyticsNotifications, message: String?, isVideo: Boolean) {
        // javaClass is the runtime class, so the action names the concrete network rather than
        // WMSuperAd. For example Error with isVideo false and a null message sends category "Ads",
        // action "<subclass> Error" and "-" as the third argument.
        WMAnalyticsManager.sendEvent(if (isVideo) "Video Ads" else "Ads",
                javaClass.simpleName + " " + notification.name, message ?: "-")
    }

    /**
     * This network has no ad for the location, so the next network in the manager's list tries.
     */
    protected fun loadAnotherAd(location: WMAdsLocation) {
        // The network passes itself, so WMAdManager knows which entry of its list gave up for this
        // location.
        WMAdManager.loadAfter(this, location)
    }

    /**
     * A full-screen ad closed; with reload a new one is loaded for the next time.
     */
    protected fun shouldLoadAnother(location: WMAdsLocation, reload: Boolean) {
        // With reload false nothing is requested, so the closed ad is not replaced until something
        // else loads one.
        if (reload) WMAdManager.reloadFullScreenAds(location)
    }

    /**
     * The video did not open: the delegate is told and a video is cached again.
     */
    protected fun onVideoError(location: WMAdsLocation, delegate: IWMRewardVideoDelegate) {
        // The delegate hears of the failure first; only then is a new video requested for the same
        // location.
        delegate.onVideoError()
        WMAdManager.checkRewardVideoForZone(location)
    }
}
