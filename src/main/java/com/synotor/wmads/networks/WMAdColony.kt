/*
 * Connects the AdColony SDK to WMSuperAd. startFullScreenNetwork creates one shared instance,
 * configures the SDK for every location that has a zone id, and starts caching each of them.
 * Requests go through requestAd, which marks the location in _isLoading. An AdListener bound to
 * that location then stores the filled ad in _ads or hands over to another network. Showing an ad
 * removes it from _ads and stores the delegate, which onReward and the listener's open and close
 * callbacks then notify.
 */
package com.synotor.wmads.networks

import android.app.Activity
import android.content.Context
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.utils.WMDictionary

/**
 * AdColony serves one ad object per request. A filled ad is kept per location until it is shown;
 * when it closes, the next one is requested.
 */
class WMAdColony : WMSuperAd(), AdColonyRewardListener {

	companion object {
		private var _instance: WMAdColony? = null

		fun startFullScreenNetwork(activity: Activity, appId: String, zoneKeys: WMDictionary,
								   needConsent: Boolean = false, userGaveConsent: Boolean = true): WMAdColony {

			// Only the first call configures the SDK and stores zoneKeys; later calls return the
			// same instance and ignore their arguments.
			if (_instance == null) {
				_instance = WMAdColony()
				_instance!!._zoneKeys = zoneKeys

				// Locations without a zone id are left out of both the SDK configuration and the
				// first caching.
				val locations = WMAdsLocation.values().filter { _instance!!.hasLocation(it) }
				AdColony.configure(activity, appId, *locations.map { _instance!!.getZoneIdForLocation(it) }.toTypedArray())
				// The reward listener is global to the SDK, so rewards for any zone arrive at this
				// one instance.
				AdColony.setRewardListener(_instance!!)
				locations.forEach { _instance!!.cacheRewardVideo(it, false) }
			}

			return _instance!!
		}
	}

	/**
	 * Set only while a rewarded video is showing; onOpened and onClosed check it before
	 * _hideDelegate.
	 */
	internal var _delegate: IWMRewardVideoDelegate? = null
	internal var _hideDelegate: IWMFullScreenAdDelegate? = null
	internal lateinit var _zoneKeys: WMDictionary
	/**
	 * Holds at most one ready ad per location.
	 */
	private val _ads = HashMap<WMAdsLocation, AdColonyInterstitial>()
	/**
	 * Locations with a request in flight, so cacheRewardVideo does not start a second request for
	 * them.
	 */
	private val _isLoading = HashSet<WMAdsLocation>()

	override fun updateUserConsent(needConsent: Boolean, userGaveConsent: Boolean) {
	}

	override fun isLoaded(location: WMAdsLocation): Boolean = _ads[location] != null

	override fun loadFullScreenAds(context: Context, location: WMAdsLocation): Boolean {
		if (!hasLocation(location)) {
			loadAnotherAd(location)
			return false
		}
		// Returns true even when only a request was started and the ad is not ready yet.
		if (!isLoaded(location)) {
			requestAd(location)
			sendEvent(WMAdsAnalyticsNotifications.Load, null, false)
		}
		return true
	}

	override fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMAdsLocation): Boolean {
		// The ad leaves the map before it is shown, so it can be shown only once; isLoaded stays
		// false until a new request fills.
		val ad = _ads.remove(location) ?: return false
		// Stored before showing so the ad's callbacks can find it.
		_hideDelegate = delegate
		if (ad.show()) {
			sendEvent(WMAdsAnalyticsNotifications.Show, null, false)
			return true
		}
		_hideDelegate = null
		return false
	}

	override fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMAdsLocation): Boolean {
		val ad = _ads.remove(location) ?: return false
		_delegate = delegate
		sendEvent(WMAdsAnalyticsNotifications.Show, null, true)
		if (ad.show()) return true
		_delegate = null
		return false
	}

	override fun checkRewardVideo(location: WMAdsLocation): Boolean {
		// A missing video is reported as an error event with the video flag set.
		if (isLoaded(location)) return true
		sendEvent(WMAdsAnalyticsNotifications.Error, "No Ads", true)
		return false
	}

	override fun cacheRewardVideo(location: WMAdsLocation, reload: Boolean) {
		// Examples: reload true always requests, while reload false requests only when the
		// location has neither a stored ad nor a request in flight.
		if (reload || (!isLoaded(location) && !_isLoading.contains(location))) requestAd(location)
	}

	override fun hasLocation(location: WMAdsLocation): Boolean {
		try {
			// An empty zone id counts as no location, and a missing key ends in the catch.
			return getZoneIdForLocation(location) != ""
		} catch (e: Exception) { }

		return false
	}

	override fun onBackPressed(): Boolean { return false }
	override fun onCreate(activity: Activity) { }
	override fun onStart(activity: Activity) { }
	override fun onResume(activity: Activity) { }
	override fun onPause(activity: Activity) { }
	override fun onStop(activity: Activity) { }
	override fun onDestroy(activity: Activity) { }

	/**
	 * Throws when the location has no entry in _zoneKeys.
	 */
	private fun getZoneIdForLocation(location: WMAdsLocation): String = "" + (_zoneKeys.getObjectForKey(location)!!)

	private fun requestAd(location: WMAdsLocation) {
		// The location is marked before the call and unmarked when the SDK refuses the request, so
		// a refused request does not block later caching.
		_isLoading.add(location)
		if (!AdColony.requestInterstitial(getZoneIdForLocation(location), AdListener(location))) {
			_isLoading.remove(location)
		}
	}

	override fun onReward(reward: AdColonyReward) {
		try {
			// reward.success() becomes didComplete; when no rewarded video is showing, the reward
			// is ignored.
			if (_delegate != null) _delegate!!.rewardVideoGiveReward(reward.success())
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Each request gets its own listener carrying its location, so every callback updates the
	 * right slot.
	 */
	private inner class AdListener(val location: WMAdsLocation) : AdColonyInterstitialListener() {

		override fun onRequestFilled(ad: AdColonyInterstitial) {
			_isLoading.remove(location)
			// Replaces any ad already stored for the location.
			_ads[location] = ad
		}

		override fun onRequestNotFilled(zone: AdColonyZone) {
			_isLoading.remove(location)
			sendEvent(WMAdsAnalyticsNotifications.Error, "No Ads",
					location == WMAdsLocation.VideoDefault || location == WMAdsLocation.VideoHome)
			loadAnotherAd(location)
		}

		override fun onOpened(ad: AdColonyInterstitial) {
			try {
				if (_delegate != null) _delegate!!.onWillDisplayRewardVideo()
				else if (_hideDelegate != null) _hideDelegate!!.adDidShow()
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}

		/**
		 * Each delegate is cleared after use so a later close does not notify it again. The next
		 * ad for the location is requested.
		 */
		override fun onClosed(ad: AdColonyInterstitial) {
			try {
				if (_delegate != null) {
					// The delegate is told about the close before it is cleared, so
					// ContinueDialogFragment can still act on the reward it recorded.
					_delegate!!.videoDidHide()
					_delegate = null
					// Uses reload false, so a request already in flight for the location is not
					// duplicated.
					cacheRewardVideo(location, false)
				} else if (_hideDelegate != null) {
					_hideDelegate!!.adDidHide()
					_hideDelegate = null
					shouldLoadAnother(location, true)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}
}
