/*
 * A static routing layer between screens and ad networks. Activities forward their lifecycle
 * through the on* methods, which also remember the latest activity. Screens call the load, check
 * and show methods, which walk the network lists in order. Networks call back through loadAfter
 * and reloadFullScreenAds, which use the remembered activity. The lists and flags are global state
 * shared by every caller.
 */
package com.synotor.wmads

import android.app.Activity
import android.content.Context
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.networks.WMSuperAd
import java.lang.ref.WeakReference

/**
 * Holds the ordered full-screen and rewarded-video networks and passes each request to the first
 * network that has a key for the location. A network that has no ad hands over to the next one
 * (loadAfter). Premium users get no full-screen ads.
 */
class WMAdManager {

    companion object {
        /**
         * Checked on every full-screen path, loadAfter included; rewarded videos ignore it.
         */
        var isPremium = false
        var isDebug = false
        val debugDevices = ArrayList<String>()

        val fullScreenNetworks = ArrayList<WMSuperAd>()
        val rewardVideosNetworks = ArrayList<WMSuperAd>()

        /** The activity last created or resumed, used to load the next ad after one closed. */
        private var _activity: WeakReference<Activity>? = null

        /**
         * distinct() stops a network that is in both lists from getting each lifecycle call twice.
         */
        private fun allNetworks(): List<WMSuperAd> = (fullScreenNetworks + rewardVideosNetworks).distinct()

        private fun isVideo(location: WMSuperAd.WMAdsLocation) =
                location == WMSuperAd.WMAdsLocation.VideoDefault || location == WMSuperAd.WMAdsLocation.VideoHome

        fun onCreate(activity: Activity) {
            _activity = WeakReference(activity)
            allNetworks().forEach { it.onCreate(activity) }
        }

        fun onStart(activity: Activity) = allNetworks().forEach { it.onStart(activity) }

        fun onResume(activity: Activity) {
            _activity = WeakReference(activity)
            allNetworks().forEach { it.onResume(activity) }
        }

        fun onPause(activity: Activity) = allNetworks().forEach { it.onPause(activity) }

        fun onStop(activity: Activity) = allNetworks().forEach { it.onStop(activity) }

        fun onDestroy(activity: Activity) {
            allNetworks().forEach { it.onDestroy(activity) }
            // Cleared only when the destroyed activity is the remembered one, so destroying an old
            // activity after a newer one has resumed keeps the newer reference.
            if (_activity?.get() == activity) _activity = null
        }

        /** True when a network consumed the back press. */
        fun onBackPressed(): Boolean = allNetworks().any { it.onBackPressed() }

        fun loadFullScreenAds(context: Context, location: WMSuperAd.WMAdsLocation): Boolean {
            if (isPremium) return false
            if (context is Activity) _activity = WeakReference(context)
            // Only the first network with a key for the location is asked; later networks are
            // reached only through loadAfter.
            val network = fullScreenNetworks.firstOrNull { it.hasLocation(location) } ?: return false
            return network.loadFullScreenAds(context, location)
        }

        /**
         * False when no ad was shown. True means the delegate gets adDidHide when the ad closes.
         */
        fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMSuperAd.WMAdsLocation): Boolean {
            if (isPremium) return false
            for (network in fullScreenNetworks) {
                // Unlike loading, showing tries each network that has a loaded ad, in turn, until
                // one reports the ad shown.
                if (network.hasLocation(location) && network.isLoaded(location) &&
                        network.showFullScreenAdsWithDelegate(delegate, location)) return true
            }
            return false
        }

        /**
         * True when a network has a video ready for the location. Otherwise, with cacheIfNotReady,
         * every network that has the location is asked to cache one.
         */
        fun checkRewardVideoForZone(location: WMSuperAd.WMAdsLocation, cacheIfNotReady: Boolean = true): Boolean {
            val networks = rewardVideosNetworks.filter { it.hasLocation(location) }
            // any stops at the first network that reports a ready video, so the networks after it
            // are not asked.
            if (networks.any { it.checkRewardVideo(location) }) return true
            if (cacheIfNotReady) networks.forEach { it.cacheRewardVideo(location, false) }
            return false
        }

        fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMSuperAd.WMAdsLocation): Boolean {
            for (network in rewardVideosNetworks) {
                if (network.hasLocation(location) && network.checkRewardVideo(location) &&
                        network.showRewardVideoWithDelegate(delegate, location)) return true
            }
            return false
        }

        /**
         * Called by a network that has no ad for the location: the next network after it in the
         * list for that kind of location that has the location loads or caches one.
         */
        internal fun loadAfter(failed: WMSuperAd, location: WMSuperAd.WMAdsLocation) {
            val list = if (isVideo(location)) rewardVideosNetworks else fullScreenNetworks
            // indexOf gives -1 for a network not in the list; drop(0) then keeps the whole list,
            // and the identity check skips the failed network. With the list [A, B, C] and A
            // failing, B is tried if it has the location, otherwise C.
            val next = list.drop(list.indexOf(failed) + 1).firstOrNull { it !== failed && it.hasLocation(location) } ?: return
            if (isVideo(location)) {
                next.cacheRewardVideo(location, false)
            } else if (!isPremium) {
                // Full-screen ads load into an activity, so without a remembered activity that
                // still exists nothing is loaded.
                val activity = _activity?.get() ?: return
                next.loadFullScreenAds(activity, location)
            }
        }

        internal fun reloadFullScreenAds(location: WMSuperAd.WMAdsLocation) {
            val activity = _activity?.get() ?: return
            // Going through loadFullScreenAds keeps the premium check and the first-network rule.
            loadFullScreenAds(activity, location)
        }
    }
}
