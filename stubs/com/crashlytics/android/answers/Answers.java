package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for Fabric's Answers: game events go to android.util.Log (tag "Answers") instead of
 * Fabric's servers.
 */
public class Answers {

    private static final Answers _instance = new Answers();

    public static Answers getInstance() {
        return _instance;
    }

    public void logLevelStart(LevelStartEvent event) {
        Log.d("Answers", "Level start: " + event);
    }

    public void logLevelEnd(LevelEndEvent event) {
        Log.d("Answers", "Level end: " + event);
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "Custom event: " + event);
    }
}
