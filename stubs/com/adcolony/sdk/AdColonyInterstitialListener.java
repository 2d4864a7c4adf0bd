// Stand-in for the AdColony SDK's AdColonyInterstitialListener: the callbacks of one ad request
// and of the ad it filled.
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {

    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onRequestNotFilled(AdColonyZone zone) { }

    public void onOpened(AdColonyInterstitial ad) { }

    public void onClosed(AdColonyInterstitial ad) { }
}
