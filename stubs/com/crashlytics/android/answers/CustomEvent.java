package com.crashlytics.android.answers;

/**
 * Stand-in for Answers' CustomEvent: an event of the app's own, by name.
 */
public class CustomEvent extends AnswersEvent {

    public CustomEvent(String eventName) {
        attributes.put("eventName", eventName);
    }
}
