package com.unity3d.ads;

/**
 * Stand-in for Unity Ads' IUnityAdsListener: what UnityAds reports, on the main thread.
 */
public interface IUnityAdsListener {
    public void onUnityAdsReady(String placementId);
    public void onUnityAdsStart(String placementId);
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result);
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
