package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger: app activation events go to the log only.
 */
public class AppEventsLogger {

    public static void deactivateApp(Context context) {
        Log.d("AppEventsLogger", "deactivateApp: " + context.getClass().getSimpleName());
    }
}
