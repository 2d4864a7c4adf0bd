/*
 * Reports whether the device appears to have a network connection. It first asks
 * ConnectivityManager for an active network. Failing that, it inspects the Wi-Fi state in a
 * bounded loop and returns true only when Wi-Fi is enabled and associated with a network. A null
 * context yields false.
 */
package com.synotor.wmads.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

object WMTestConnection {


    /**
     * Caps loop passes; only the DISABLING, UNKNOWN and other unlisted states loop again, so at
     * most ten reads of the Wi-Fi state occur before giving up.
     */
    private val maxTries = 10

    fun test(context: Context): Boolean {
        return check(context)
    }

    @SuppressLint("MissingPermission")
    private fun check(context: Context?): Boolean {
        if (context != null) {

            if (WMTestConnection.connectionFound(context)) {
                return true
            }

            val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

            // Polls the Wi-Fi state until it settles or maxTries is reached
            var tries = 0
            var done = false
            while (!done && tries < WMTestConnection.maxTries) {
                when (wifi.wifiState) {
                    WifiManager.WIFI_STATE_DISABLED -> done = true
                    WifiManager.WIFI_STATE_ENABLING -> {
                        tries++
                        done = true
                    }
                    WifiManager.WIFI_STATE_ENABLED -> {
                        val info = wifi.connectionInfo
                        // A networkId of -1 means Wi-Fi is on but not associated with a configured
                        // network, so the loop ends and the method returns false.
                        if (info.networkId != -1) {
                            return true
                        }
                        tries++
                        done = true
                    }
                    WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_UNKNOWN -> tries++
                    else -> tries++
                }
            }

            @Suppress("ConstantConditionIf")
            if (WMTestConnection.maxTries != -1) {
                return false
            }
        }
        return false
    }

    @SuppressLint("MissingPermission")
    private fun connectionFound(context: Context?): Boolean {
        if (context != null) {
            val connectivityManager = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo

            // A network that is still connecting counts as connected here.
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        }
        return false
    }
}
