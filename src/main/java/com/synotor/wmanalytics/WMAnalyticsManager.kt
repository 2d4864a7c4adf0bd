/*
 * Fans every analytics call out to a process-wide list of WMSuperTracker instances held in the
 * companion object, so callers never reference a tracker directly. Trackers are registered with
 * addTracker and removed by index or by instance. Each forwarding method loops over the list in
 * registration order and passes its arguments on unchanged. With no trackers registered, every
 * call does nothing. The list is a plain ArrayList shared by all calls.
 */
package com.synotor.wmanalytics

import android.app.Activity
import com.synotor.wmanalytics.trackers.WMSuperTracker

class WMAnalyticsManager {

    companion object {
        /**
         * Order of addition is the order in which trackers receive each call, and the same tracker
         * added twice receives each call twice.
         */
        private val _trackers: MutableList<WMSuperTracker> = ArrayList()

        fun addTracker(tracker: WMSuperTracker) {
            _trackers.add(tracker)
        }

        /**
         * Throws IndexOutOfBoundsException if position is outside 0 until the list size.
         */
        fun removeTracker(position: Int) {
            _trackers.removeAt(position)
        }

        /**
         * Removes only the first occurrence that matches by equals; an unregistered tracker leaves
         * the list unchanged.
         */
        fun removeTracker(tracker: WMSuperTracker) {
            _trackers.remove(tracker)
        }

        /**
         * Callers may pass only a category, in which case trackers receive an action of "-" and a
         * null label.
         */
        fun sendEvent(category: String,
                      action: String = "-",
                      label: String? = null) {

            for (tracker in _trackers) {
                tracker.sendEvent(category, action, label)
            }
        }

        fun logPurchaseWithPrice(price: Float, currency: String,
                                 success: Boolean, itemName: String, type: String,
                                 itemID: String, customAttributes: Map<String, String>?) {

            for (tracker in _trackers) {
                tracker.logPurchaseWithPrice(price, currency, success, itemName, type, itemID, customAttributes)
            }
        }

        fun logLogInWithMethod(method: String, success: Boolean, customAttributes: Map<String, String>?) {

            for (tracker in _trackers) {
                tracker.logLogInWithMethod(method, success, customAttributes)
            }
        }

        fun logLogOutWithMethod(method: String, success: Boolean, customAttributes: Map<String, String>?) {

            for (tracker in _trackers) {
                tracker.logLogOutWithMethod(method, success, customAttributes)
            }
        }

        fun logInviteWithMethod(method: String, customAttributes: Map<String, String>?) {

            for (tracker in _trackers) {
                tracker.logInviteWithMethod(method, customAttributes)
            }
        }

        fun logShareWithMethod(method: String, name: String, type: String,
                               ID: String, customAttributes: Map<String, String>?) {

            for (tracker in _trackers) {
                tracker.logShareWithMethod(method, name, type, ID, customAttributes)
            }
        }

        fun logLevelStart(level: String, screen: String, customAttributes: Map<String, String>?) {

            for (tracker in _trackers) {
                tracker.logLevelStart(level, screen, customAttributes)
            }
        }

        fun logLevelEnd(level: String, score: Int, success: Boolean,
                        quit: Boolean, customAttributes: Map<String, String>?) {

            for (tracker in _trackers) {
                tracker.logLevelEnd(level, score, success, quit, customAttributes)
            }
        }

        /**
         * The from argument is passed through untouched, including when it is null.
         */
        fun logError(error: String, from: Any?) {

            for (tracker in _trackers) {
                tracker.logError(error, from)
            }
        }

        fun logCustomEventWithName(name: String, customAttributes: Map<String, String>?) {

            for (tracker in _trackers) {
                tracker.logCustomEventWithName(name, customAttributes)
            }
        }

        /**
         * Sets the screen name on each tracker without logging a view; logScreen is the call that
         * sends the page view.
         */
        fun setScreenName(screenName: String) {

            for (tracker in _trackers) {
                tracker.setScreenName(screenName)
            }
        }

        /**
         * Explicitly log a screen view action
         */
        fun logScreen(screenName: String) {

            for (tracker in _trackers) {
                tracker.sendPageView(screenName)
            }
        }

        /**
         * Needs to be called in every activity onStart so the trackers receive it
         */
        fun onStart(activity: Activity) {

            for (tracker in _trackers) {
                tracker.onStart(activity)
            }
        }

        /**
         * Counterpart of onStart, forwarded to each tracker's onStop for the same activity.
         */
        fun onStop(activity: Activity) {

            for (tracker in _trackers) {
                tracker.onStop(activity)
            }
        }

        /**
         * Forwards both flags to each tracker; how consent limits tracking is left to each
         * tracker.
         */
        fun updateUserConsent(needConsent: Boolean, userGaveConsent: Boolean) {

            for (tracker in _trackers) {
                tracker.updateUserConsent(needConsent, userGaveConsent)
            }
        }
    }
}
