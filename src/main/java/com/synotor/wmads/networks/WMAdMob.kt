/*
 * Adapts AdMob interstitials and one rewarded video to the WMSuperAd interface, using a single
 * shared instance that the companion creates. For interstitials, loadFullScreenAds creates one
 * InterstitialAd per location and stores it in _interstitialsForLocations, with a shown flag in
 * _didShowAdList. Once an interstitial closes or fails, the listener removes it so the next load
 * builds a new one. The rewarded video lives under VideoDefault: the activity lifecycle methods
 * create it, cacheRewardVideo loads it behind a per-zone loading flag, and showing it starts a
 * 5-second open timeout. Consent settings become an "npa" extra on every request.
 */
package com.synotor.wmads.networks

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.utils.WMDictionary
import java.util.HashMap

public class WMAdMob : WMSuperAd(), RewardedVideoAdListener {

    companion object {
        /**
         * Only the first call to startFullScreenNetwork fills this; the rewarded-video callbacks
         * read _isLoading and zone ids through it.
         */
        private var _instance: WMAdMob? = null
        @SuppressLint("MissingPermission")
        fun startFullScreenNetwork(app: Application,
                                   locationsAndKeys: WMDictionary,
                                   needsConsent: Boolean = false,
                                   userGaveConsent: Boolean = true
        ): WMAdMob {
            // Later calls return the existing instance and ignore their arguments, so consent
            // changes must go through updateUserConsent.
            if (_instance == null) {
                _instance = WMAdMob()
                _instance!!._interstitialKeys = locationsAndKeys
                _instance!!._needConsent = needsConsent
                _instance!!._userGaveConsent = userGaveConsent
            }
            return _instance!!
        }
    }

    /**
     * Maps each location to its ad unit id; it stays null until startFullScreenNetwork runs, and
     * several methods dereference it with !!.
     */
    private var _interstitialKeys: WMDictionary?= null
    private var _hideDelegate: IWMFullScreenAdDelegate?=null
    private var _videoDelegate: IWMRewardVideoDelegate?=null
    /**
     * Set by showRewardVideoWithDelegate and cleared by the open, start and close callbacks; the
     * delayed timeout reports an error only if it is still true.
     */
    private var _isWaitingForVideo = false

    /**
     * True means the stored ad for that location was shown or failed, so the next
     * loadFullScreenAds replaces it instead of reusing it.
     */
    private val _didShowAdList = WMDictionary()
    /**
     * Holds mixed types (an InterstitialAd per location and a RewardedVideoAd under VideoDefault),
     * so every read casts to the expected type.
     */
    private val _interstitialsForLocations = WMDictionary()
    private var _needConsent: Boolean = false
    private var _userGaveConsent = true
    /**
     * Keyed by zone id string rather than by location, so that a second load is not requested
     * while one is in flight.
     */
    private val _isLoading = HashMap<String, Boolean>()

    /**
     * Returns false when no ad was created for the location, before the cast is reached.
     */
    override public fun isLoaded(location: WMAdsLocation): Boolean {
        return _interstitialsForLocations.getObjectForKey(location) != null &&
                (_interstitialsForLocations.getObjectForKey(location) as InterstitialAd).isLoaded
    }

    @SuppressLint("MissingPermission")
    override public fun loadFullScreenAds(context: Context, location: WMAdsLocation): Boolean {
        if (_interstitialKeys == null) return false
        // Asking again for an unshown ad returns true without a new request; a shown ad falls
        // through and is replaced.
        if (_interstitialsForLocations.getObjectForKey(location) != null) {
            if (_didShowAdList.getObjectForKey(location) as Boolean == false) return true
        }

        val ad = InterstitialAd(context)
        ad.adUnitId = getIdForLocation(location)

        // Marked unshown before the request, so repeated calls reuse this ad until it is shown.
        _didShowAdList.addObjectForKey(false, location)

        // The listener keeps the location so its callbacks can clear the right entries.
        val listener = AdMobAdListener()
        listener.location = location
        ad.adListener = listener

        _interstitialsForLocations.addObjectForKey(ad, location)

        val builder = AdRequest.Builder()
        if (WMAdManager.isDebug) {
            WMAdManager.debugDevices.forEach {
                builder.addTestDevice(it)
            }
        }

        // "npa" is "0" when the user consented and "1" otherwise; no extra is sent when consent is
        // not required.
        if (_needConsent) {
            val extras = android.os.Bundle()
            extras.putString("npa", if (_userGaveConsent) "0" else "1")
            builder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter::class.java, extras)
        }


        ad.loadAd(builder.build())

        // Returns true once the request is issued, not once an ad has loaded.
        sendEvent(WMAdsAnalyticsNotifications.Load, null, false)
        return true
    }

    override public fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMAdsLocation): Boolean {
        // The later return false covers an ad that exists but has not finished loading.
        if (_interstitialKeys == null) return false

        if (_interstitialsForLocations.getObjectForKey(location) != null) {
            val ad = _interstitialsForLocations.getObjectForKey(location) as InterstitialAd
            if (ad.isLoaded) {
                try {
                    // Set before show() so onAdOpened and onAdClosed can reach it; a single field
                    // serves every location.
                    _hideDelegate = delegate
                    ad.show()
                    sendEvent(WMAdsAnalyticsNotifications.Show, null, false)
                    // Flagging the ad as shown makes the next loadFullScreenAds build a fresh one
                    // even before onAdClosed runs.
                    _didShowAdList.addObjectForKey(true, location)
                    return true
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    sendEvent(WMAdsAnalyticsNotifications.Error, null, false)
                    return false
                }

            }
        } else return false

        return false
    }

    private fun getIdForLocation(location: WMAdsLocation): String {
        // Falls back to the FullScreenDefault key; if both keys are missing, the cast of null to
        // String throws.
        return _interstitialKeys!!.getObjectForKey(location) as String? ?:_interstitialKeys!!.getObjectForKey(WMAdsLocation.FullScreenDefault) as String
    }

    private fun initRewardVideo(activity: Activity){
        val zoneId = _interstitialKeys!!.getObjectForKey(WMAdsLocation.VideoDefault)
        // Creates the single rewarded instance only when a VideoDefault key exists and none is
        // stored yet.
        if (zoneId != null && _interstitialsForLocations.getObjectForKey(WMAdsLocation.VideoDefault) == null) {
            val rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity)
            rewardedVideoAd.rewardedVideoAdListener = this
            _interstitialsForLocations.addObjectForKey(rewardedVideoAd, WMAdsLocation.VideoDefault)
        }
    }

    override public fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMAdsLocation): Boolean {
        if (_interstitialsForLocations.getObjectForKey(location) != null) {
            try {
                // If the location holds an interstitial, the cast throws, the catch swallows it,
                // and the method returns false.
                val ad = _interstitialsForLocations.getObjectForKey(location) as RewardedVideoAd
                    if (ad.isLoaded) {
                        sendEvent(WMAdsAnalyticsNotifications.Show, null, true)
                        _videoDelegate = delegate
                        _isWaitingForVideo = true
                        ad.rewardedVideoAdListener = this
                        ad.show()

                        // Report a video error if the video hasn't opened within 5 seconds
                        Handler().postDelayed({
                            try {
                                if (_isWaitingForVideo) {
                                    _isWaitingForVideo = false
                                    // Clearing the loading flag lets cacheRewardVideo request the
                                    // video again after a failed open.
                                    _isLoading.put(getZoneIdForLocation(location), false)
                                    onVideoError(location, delegate)
                                }
                            } catch (e: Exception) { e.printStackTrace() }
                        }, 5000L)

                        return true
                    }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return false
    }

    /**
     * Emits an "No Ads" error event when the video exists but is not loaded; returns false
     * silently when no video exists.
     */
    override public fun checkRewardVideo(location: WMAdsLocation): Boolean {
        if (_interstitialsForLocations.getObjectForKey(location) != null) {
            try {
                val ad = _interstitialsForLocations.getObjectForKey(location) as RewardedVideoAd
                if (ad.isLoaded) { return true }
                else { sendEvent(WMAdsAnalyticsNotifications.Error, "No Ads", true) }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return false
    }

    override public fun cacheRewardVideo(location: WMAdsLocation, reload: Boolean): Unit {
        val isLoading = _isLoading.get(getZoneIdForLocation(location))
        // With reload false, a load needs an existing instance, no loaded video and no load in
        // flight. For example, isLoading true skips the call until a load callback clears it. The
        // checkRewardVideo call can also emit its "No Ads" event here.
        if (reload || (!checkRewardVideo(location) && _interstitialsForLocations.getObjectForKey(location) != null && (isLoading == null || !isLoading))) {
            try {
                // Flag is set before loadAd so an overlapping call sees the load in flight.
                _isLoading.put(getZoneIdForLocation(location), true)
                val ad = _interstitialsForLocations.getObjectForKey(location) as RewardedVideoAd
                ad.rewardedVideoAdListener = this
                val builder = AdRequest.Builder()
                if (WMAdManager.isDebug) {
                    WMAdManager.debugDevices.forEach {
                        builder.addTestDevice(it)
                    }
                }

                if (_needConsent) {
                    val extras = android.os.Bundle()
                    extras.putString("npa", if (_userGaveConsent) "0" else "1")
                    builder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter::class.java, extras)
                }

                // Uses getIdForLocation, so a location without its own key loads with the
                // FullScreenDefault id.
                ad.loadAd(getIdForLocation(location), builder.build())
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    private fun getZoneIdForLocation(location: WMAdsLocation): String {
        // Throws for a location with no key; the concatenation turns the stored value into a
        // String.
        return "" + _interstitialKeys!!.getObjectForKey(location)!!
    }

    override fun hasLocation(location: WMAdsLocation): Boolean {
        try {
            // A missing key throws inside getZoneIdForLocation and yields false here; an empty id
            // also yields false.
            return (getZoneIdForLocation(location) != "")
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * One listener exists per interstitial, bound to the location set just after construction.
     */
    private inner class AdMobAdListener : AdListener() {
        public var location: WMAdsLocation? = null
        override fun onAdClosed() {
            // Removing the ad makes isLoaded false and lets the next load create a new
            // InterstitialAd.
            _interstitialsForLocations.removeKey(location)
            _didShowAdList.addObjectForKey(true, location)
            if (_hideDelegate != null) {
                _hideDelegate!!.adDidHide()
                _hideDelegate = null
            }
            shouldLoadAnother(location!!, true)
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            _interstitialsForLocations.removeKey(location)
            _didShowAdList.addObjectForKey(true, location)
            // This default text stays in place for ERROR_CODE_INTERNAL_ERROR and for any code not
            // listed below.
            var errorString = "Something happened internally; for instance, an invalid response was received from the ad server"
            when (errorCode) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                }
                AdRequest.ERROR_CODE_INVALID_REQUEST -> errorString = "The ad request was invalid; for instance, the ad unit ID was incorrect"
                AdRequest.ERROR_CODE_NETWORK_ERROR -> errorString = "The ad request was unsuccessful due to network connectivity"
                AdRequest.ERROR_CODE_NO_FILL -> errorString = "The ad request was successful, but no ad was returned due to lack of ad inventory"
            }
            sendEvent(WMAdsAnalyticsNotifications.Error, errorString, false)
            // Asks the superclass to load a replacement after any failure.
            loadAnotherAd(location!!)
        }

        override fun onAdLeftApplication() {
            sendEvent(WMAdsAnalyticsNotifications.Click, null, false)
        }

        override fun onAdLoaded() {

        }

        override fun onAdOpened() {
            if (_hideDelegate != null)
                _hideDelegate!!.adDidShow()
        }
    }

    public override fun onResume(activity: Activity) {
        // Without a VideoDefault key there is no rewarded video to manage.
        if (_interstitialKeys!!.getObjectForKey(WMAdsLocation.VideoDefault) == null) return
        // The rewarded instance is created lazily here, bound to the activity passed in.
        if (_interstitialsForLocations.getObjectForKey(WMAdsLocation.VideoDefault) == null)
            initRewardVideo(activity)
        (_interstitialsForLocations.getObjectForKey(WMAdsLocation.VideoDefault) as RewardedVideoAd).resume(activity)
    }

    public override fun onPause(activity: Activity) {
        // Same guard as onResume, so pausing also creates the instance if it is missing.
        if (_interstitialKeys!!.getObjectForKey(WMAdsLocation.VideoDefault) == null) return
        if (_interstitialsForLocations.getObjectForKey(WMAdsLocation.VideoDefault) == null)
            initRewardVideo(activity)
        (_interstitialsForLocations.getObjectForKey(WMAdsLocation.VideoDefault) as RewardedVideoAd).pause(activity)
    }

    public override fun onDestroy(activity: Activity) {
        if (_interstitialKeys!!.getObjectForKey(WMAdsLocation.VideoDefault) == null) return
        if (_interstitialsForLocations.getObjectForKey(WMAdsLocation.VideoDefault) != null) {
            (_interstitialsForLocations.getObjectForKey(WMAdsLocation.VideoDefault) as RewardedVideoAd).destroy(activity)
            // Dropped, so the next onResume or onPause creates a live one.
            _interstitialsForLocations.removeKey(WMAdsLocation.VideoDefault)
        }
    }



    public override fun updateUserConsent(needConsent: Boolean, userGaveConsent: Boolean) {
        this._needConsent = needConsent
        // When consent is not required, the stored consent is forced to true; for example, (false,
        // false) stores true. No npa extra is sent in that case anyway.
        this._userGaveConsent = !needConsent || userGaveConsent
    }

    override public fun onCreate(activity: Activity) {}
    override public fun onStart(activity: Activity) {}
    override public fun onBackPressed(): Boolean = false
    override public fun onStop(activity: Activity) {}



    /**
     * Clears only the flag stored under VideoDefault's zone id, reached through the shared
     * instance.
     */
    override fun onRewardedVideoAdLoaded() { _instance!!._isLoading.put(_instance!!.getZoneIdForLocation(WMAdsLocation.VideoDefault), false) }
    override fun onRewardedVideoAdOpened() { _isWaitingForVideo = false; if (_videoDelegate != null) _videoDelegate!!.onWillDisplayRewardVideo() }
    override fun onRewardedVideoStarted() { _isWaitingForVideo = false; if (_videoDelegate != null) _videoDelegate!!.onWillStartRewardVideo() }
    override fun onRewardedVideoAdClosed() {
        _isWaitingForVideo = false
        if (_videoDelegate != null)
            _videoDelegate!!.videoDidHide()
        _videoDelegate = null
        // Tells the manager to re-check the VideoDefault zone once the video closes.
        WMAdManager.checkRewardVideoForZone(WMAdsLocation.VideoDefault)
    }
    /**
     * Grants the reward for any RewardItem and ignores its type and amount.
     */
    override fun onRewarded(rewardItem: RewardItem) { if (_videoDelegate != null) _videoDelegate!!.rewardVideoGiveReward(true) }
    override fun onRewardedVideoAdLeftApplication() { }
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        // The last argument is true only when no show is waiting on a delegate.
        sendEvent(WMAdsAnalyticsNotifications.Error, "Fail", _videoDelegate == null)
        // Clears the VideoDefault loading flag so a later cacheRewardVideo can try again.
        if (_instance != null ) _isLoading.put(_instance!!.getZoneIdForLocation(WMAdsLocation.VideoDefault), false)
        _videoDelegate = null
        WMAdManager.checkRewardVideoForZone(WMAdsLocation.VideoDefault)
    }
    override fun onRewardedVideoCompleted() { }
}
