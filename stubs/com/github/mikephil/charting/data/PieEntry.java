package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's PieEntry: one slice's value.
 */
public class PieEntry {

    private final float _value;

    public PieEntry(float value) {
        _value = value;
    }

    public float getValue() {
        return _value;
    }
}
