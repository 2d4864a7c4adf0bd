/*
 * Adapts the Unity Ads SDK to the WMSuperAd contract for full-screen ads and reward videos, keyed
 * by WMAdsLocation. startFullScreenNetwork creates one shared instance, stores the
 * location-to-placement map and registers that instance as the SDK listener. The show methods
 * check readiness for the mapped placement, store the caller's delegate and location, then call
 * UnityAds.show. The SDK callbacks route start, finish and error events to whichever delegate is
 * stored and clear it, so a show must come before its callbacks.
 */
package com.synotor.wmads.networks

import android.app.Activity
import android.content.Context
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.utils.WMDictionary

class WMUnityAds : WMSuperAd(), IUnityAdsListener {

	companion object {
		var isDebugMode: Boolean = false

		private var _instance: WMUnityAds? = null

		/**
		 * Only the first call builds and initializes the instance; later calls return it as is, so
		 * their key and zoneKeys have no effect.
		 */
		fun startFullScreenNetwork(activity: Activity, key: String, zoneKeys: WMDictionary,
								   needConsent: Boolean = false, userGaveConsent: Boolean = true): WMUnityAds {

			if (_instance == null) {
				_instance = WMUnityAds()
				// The map is stored before the instance is registered as the listener, so
				// callbacks that read it find it already set.
				_instance!!._zoneKeys = zoneKeys

				UnityAds.initialize(activity, key, _instance)
				// isDebugMode is read only on this first start; changing it afterwards does
				// nothing here.
				UnityAds.setDebugMode(isDebugMode)
			}

			return _instance!!
		}
	}

	internal var _delegate: IWMRewardVideoDelegate? = null
	internal var _hideDelegate: IWMFullScreenAdDelegate? = null
	internal lateinit var _zoneKeys: WMDictionary
	/**
	 * Remembered at show time so finish and error callbacks know which location to reload.
	 */
	internal var _lastLocation: WMSuperAd.WMAdsLocation = WMSuperAd.WMAdsLocation.FullScreenDefault

	override fun updateUserConsent(needConsent: Boolean, userGaveConsent: Boolean) {
	}
	override fun cacheRewardVideo(location: WMAdsLocation, reload: Boolean) {}
	override fun isLoaded(location: WMSuperAd.WMAdsLocation): Boolean {
		try {
			// A location missing from the map throws inside the lookup and ends as false.
			return UnityAds.isReady(getZoneIdForLocation(location))
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return false
	}

	override fun loadFullScreenAds(context: Context, location: WMSuperAd.WMAdsLocation): Boolean {
		return try {
			// Only checks readiness and starts no load itself; when not ready it reports an error
			// and hands the location to loadAnotherAd.
			val isReady = UnityAds.isReady(getZoneIdForLocation(location))
			if (!isReady) {
				sendEvent(WMAdsAnalyticsNotifications.Error, "No Ads", false)
				loadAnotherAd(location)
			}
			isReady
		}
		catch (e: Exception) {
			e.printStackTrace()
			loadAnotherAd(location)
			false
		}
	}

	override fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMSuperAd.WMAdsLocation): Boolean {
		try {
			if (UnityAds.isReady(getZoneIdForLocation(location))) {
				// The delegate is stored before show so the start and finish callbacks can reach
				// it.
				_hideDelegate = delegate
				_lastLocation = location
				UnityAds.show(delegate.activityContext, getZoneIdForLocation(location))
				sendEvent(WMAdsAnalyticsNotifications.Show, null, false)
				return true
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return false
	}

	override fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMSuperAd.WMAdsLocation): Boolean {
		try {
			if (UnityAds.isReady(getZoneIdForLocation(location))) {
				_delegate = delegate
				_lastLocation = location
				sendEvent(WMAdsAnalyticsNotifications.Show, null, true)
				UnityAds.show(delegate.activityContext, getZoneIdForLocation(location))
				return true
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return false
	}

	override fun checkRewardVideo(location: WMSuperAd.WMAdsLocation): Boolean {
		return try {
			if (UnityAds.isReady(getZoneIdForLocation(location)))
				true
			else {
				sendEvent(WMAdsAnalyticsNotifications.Error, "No Ads", true)
				false
			}
		} catch (e: Exception) {
			e.printStackTrace()
			false
		}
	}

	override fun hasLocation(location: WMSuperAd.WMAdsLocation): Boolean {
		try {
			// Both a missing key, which throws and is caught, and a key mapped to an empty string
			// give false.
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
	 * The concatenation turns the stored object into a String, and the non-null assertion throws
	 * for locations absent from the map.
	 */
	private fun getZoneIdForLocation(location: WMSuperAd.WMAdsLocation): String = "" + (_zoneKeys.getObjectForKey(location)!!)

	override fun onUnityAdsStart(placementId: String) {
		// Placements of the video locations belong to reward videos, all others to full screen ads.
		// A video location without a key matches no placement.
		val isVideo = placementId == _zoneKeys.getObjectForKey(WMSuperAd.WMAdsLocation.VideoDefault) || placementId == _zoneKeys.getObjectForKey(WMSuperAd.WMAdsLocation.VideoHome)

		try {
			if (_delegate != null && isVideo) {
				_delegate!!.onWillDisplayRewardVideo()
			}
			else if (_hideDelegate != null && !isVideo) {
				_hideDelegate!!.adDidShow()
			}
		}
		catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun onUnityAdsReady(placementId: String) { }

	/**
	 * The reward flag is true only for COMPLETED. Each delegate has its own try, so an exception
	 * from the reward delegate still lets the full-screen delegate be hidden.
	 */
	override fun onUnityAdsFinish(placementId: String, finishState: UnityAds.FinishState) {
		try {
			if (_delegate != null) {
				_delegate!!.rewardVideoGiveReward(finishState == UnityAds.FinishState.COMPLETED)
				_delegate!!.videoDidHide()
				_delegate = null
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		try {
			if (_hideDelegate != null) {
				_hideDelegate!!.adDidHide()
				shouldLoadAnother(_lastLocation, true)
				_hideDelegate = null
			}
		}
		catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun onUnityAdsError(unityAdsError: UnityAds.UnityAdsError, message: String) {
		sendEvent(WMAdsAnalyticsNotifications.Error, "Fail", _hideDelegate == null)

		// Clearing both delegates keeps a later finish callback from reaching them. Each delegate
		// that was set triggers its own reload of the last location.
		if (_delegate != null) {
			_delegate = null
			loadAnotherAd(_lastLocation)
		}
		if (_hideDelegate != null) {
			_hideDelegate = null
			loadAnotherAd(_lastLocation)
		}
	}
}
