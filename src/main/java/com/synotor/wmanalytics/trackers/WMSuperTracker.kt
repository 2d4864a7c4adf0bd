/*
 * Defines the single interface through which analytics calls reach a back end. Each tracker must
 * therefore accept every kind of hit and every consent change, even if it records only some of
 * them.
 */
package com.synotor.wmanalytics.trackers

import android.app.Activity

/**
 * An analytics back end. WMAnalyticsManager passes every call to each tracker it holds.
 */
abstract class WMSuperTracker {

    /**
     * label is nullable, so an implementation must accept an event without one.
     */
    abstract fun sendEvent(category: String, action: String, label: String?)

    /**
     * customAttributes is nullable here and on every member below that takes it.
     */
    abstract fun logPurchaseWithPrice(price: Float, currency: String, success: Boolean, itemName: String,
                                      type: String, itemID: String, customAttributes: Map<String, String>?)

    abstract fun logLogInWithMethod(method: String, success: Boolean, customAttributes: Map<String, String>?)

    abstract fun logLogOutWithMethod(method: String, success: Boolean, customAttributes: Map<String, String>?)

    abstract fun logInviteWithMethod(method: String, customAttributes: Map<String, String>?)

    abstract fun logShareWithMethod(method: String, name: String, type: String, ID: String,
                                    customAttributes: Map<String, String>?)

    abstract fun logLevelStart(level: String, screen: String, customAttributes: Map<String, String>?)

    abstract fun logLevelEnd(level: String, score: Int, success: Boolean, quit: Boolean,
                             customAttributes: Map<String, String>?)

    /**
     * from is Any? and may be null; WMGAITracker prints it through its string template.
     */
    abstract fun logError(error: String, from: Any?)

    abstract fun logCustomEventWithName(name: String, customAttributes: Map<String, String>?)

    /**
     * Only records the screen for the hits that follow; reporting a view is the separate job of
     * sendPageView, and WMGAITracker keeps that split.
     */
    abstract fun setScreenName(screenName: String)

    abstract fun sendPageView(screenName: String)

    abstract fun onStart(activity: Activity)

    abstract fun onStop(activity: Activity)

    /**
     * In WMGAITracker a later call replaces both flags, so implementations hold the latest consent
     * rather than the first.
     */
    abstract fun updateUserConsent(needConsent: Boolean, userGaveConsent: Boolean)
}
