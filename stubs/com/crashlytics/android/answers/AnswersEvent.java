package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the attributes shared by the Answers events; toString is what Answers logs.
 */
public abstract class AnswersEvent {

    final Map<String, Object> attributes = new LinkedHashMap<>();

    /**
     * Only the Number overload exists here; Answers also takes String attribute values.
     */
    public void putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
