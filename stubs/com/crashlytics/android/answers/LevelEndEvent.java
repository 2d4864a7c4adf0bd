package com.crashlytics.android.answers;

/**
 * Stand-in for Answers' LevelEndEvent: a level that ended, with its name, score and success.
 */
public class LevelEndEvent extends AnswersEvent {

    public void putLevelName(String levelName) {
        attributes.put("levelName", levelName);
    }

    public void putScore(Number score) {
        attributes.put("score", score);
    }

    public void putSuccess(boolean success) {
        attributes.put("success", success);
    }
}
