package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend: whether the chart draws its key (a swatch per slice colour
 * and the data set's label).
 */
public class Legend {

    private boolean _enabled = true;

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isEnabled() {
        return _enabled;
    }
}
