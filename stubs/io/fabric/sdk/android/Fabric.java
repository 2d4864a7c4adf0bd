package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric: starts the given kits, which report to the log instead of Fabric's servers.
 */
public class Fabric {

    /**
     * Returns nothing here; Fabric's with returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "Starting " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
            kit.onStart();
        }
    }
}
