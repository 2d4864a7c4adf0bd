/*
 * Nothing here captures crashes; both methods only log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics: a Fabric kit whose breadcrumb messages go to android.util.Log
 * (tag "Crashlytics") instead of crash reports.
 */
public class Crashlytics extends Kit {

    public Crashlytics() { }

    @Override
    protected void onStart() {
        Log.d("Crashlytics", "Crash reporting to the log");
    }

    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }
}
