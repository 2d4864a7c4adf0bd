/*
 * Implements the tracker contract by turning each call into one readable line and passing every
 * line through a single consent check in log. The companion holds one shared instance: init
 * creates it on first use and, on every call, overwrites the consent flags that log reads on each
 * hit. setScreenName stores a screen that sendEvent appends to its line, so a screen set once
 * stays on every later event until it is replaced.
 */
package com.synotor.wmanalytics.trackers

import android.app.Activity
import android.util.Log

/**
 * The Google Analytics tracker. The analytics back end is outside this project, so each hit is
 * written to the log instead of being sent. Nothing is tracked when consent is needed and was not
 * given.
 */
class WMGAITracker : WMSuperTracker() {

    companion object {
        private const val TAG = "WMGAITracker"

        /**
         * Null until the first init; every later init returns this same object.
         */
        private var _instance: WMGAITracker? = null

        /**
         * Returns the single tracker; later calls only update the consent.
         */
        fun init(activity: Activity, needConsent: Boolean, userGaveConsent: Boolean): WMGAITracker {
            if (_instance == null) _instance = WMGAITracker()
            // Runs on every call, the first included, so the consent passed last always wins.
            _instance!!.updateUserConsent(needConsent, userGaveConsent)
            return _instance!!
        }
    }

    /**
     * The defaults let hits through: with _needConsent false, log ignores _userGaveConsent.
     */
    private var _needConsent = false
    private var _userGaveConsent = true
    /**
     * Stays null until setScreenName is called, so earlier events print screen=null.
     */
    private var _screenName: String? = null

    private fun log(hit: String) {
        // Of the four flag pairs, only needConsent true with userGaveConsent false drops the hit;
        // for example (false, false) still logs.
        if (!_needConsent || _userGaveConsent) Log.i(TAG, hit)
    }

    override fun sendEvent(category: String, action: String, label: String?) {
        // The screen is the last one given to setScreenName; sendPageView does not change it.
        log("event category=$category action=$action label=$label screen=$_screenName")
    }

    override fun logPurchaseWithPrice(price: Float, currency: String, success: Boolean, itemName: String,
                                      type: String, itemID: String, customAttributes: Map<String, String>?) {
        // customAttributes goes in through the string template, so a null map ends the line with
        // the word null.
        log("purchase item=$itemName id=$itemID type=$type price=$price $currency success=$success $customAttributes")
    }

    override fun logLogInWithMethod(method: String, success: Boolean, customAttributes: Map<String, String>?) {
        log("login method=$method success=$success $customAttributes")
    }

    override fun logLogOutWithMethod(method: String, success: Boolean, customAttributes: Map<String, String>?) {
        log("logout method=$method success=$success $customAttributes")
    }

    override fun logInviteWithMethod(method: String, customAttributes: Map<String, String>?) {
        log("invite method=$method $customAttributes")
    }

    override fun logShareWithMethod(method: String, name: String, type: String, ID: String,
                                    customAttributes: Map<String, String>?) {
        log("share method=$method name=$name type=$type id=$ID $customAttributes")
    }

    override fun logLevelStart(level: String, screen: String, customAttributes: Map<String, String>?) {
        log("level start level=$level screen=$screen $customAttributes")
    }

    override fun logLevelEnd(level: String, score: Int, success: Boolean, quit: Boolean,
                             customAttributes: Map<String, String>?) {
        log("level end level=$level score=$score success=$success quit=$quit $customAttributes")
    }

    override fun logError(error: String, from: Any?) {
        log("error $error from=$from")
    }

    override fun logCustomEventWithName(name: String, customAttributes: Map<String, String>?) {
        log("custom event name=$name $customAttributes")
    }

    /**
     * Kept and sent with the hits that follow.
     */
    override fun setScreenName(screenName: String) {
        _screenName = screenName
    }

    override fun sendPageView(screenName: String) {
        log("screen view $screenName")
    }

    override fun onStart(activity: Activity) {
        // Only the simple class name is logged, so two instances of the same Activity class
        // produce identical lines.
        log("activity start ${activity.javaClass.simpleName}")
    }

    override fun onStop(activity: Activity) {
        log("activity stop ${activity.javaClass.simpleName}")
    }

    override fun updateUserConsent(needConsent: Boolean, userGaveConsent: Boolean) {
        // Both flags are replaced together and take effect from the next hit; lines already
        // written stay as they are.
        _needConsent = needConsent
        _userGaveConsent = userGaveConsent
    }
}
