package com.google.ads.mediation.admob;

/**
 * Stand-in for Google Mobile Ads' AdMobAdapter: only names the network whose extras (such as
 * "npa") an AdRequest carries.
 */
public class AdMobAdapter { }
