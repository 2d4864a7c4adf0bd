package com.crashlytics.android.answers;

/**
 * Stand-in for Answers' LevelStartEvent: a level that began, by name.
 */
public class LevelStartEvent extends AnswersEvent {

    public void putLevelName(String levelName) {
        attributes.put("levelName", levelName);
    }
}
