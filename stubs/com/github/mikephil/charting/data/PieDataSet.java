package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieDataSet: the slices of a pie with their label, colours (used in
 * turn, slice by slice), the gap between slices and whether values are written on them.
 */
public class PieDataSet {

    private final List<PieEntry> _entries;
    private final String _label;
    private int[] _colors = new int[]{ 0xFF8CEAFF };
    private float _sliceSpace = 0f;
    private boolean _drawValues = true;

    public PieDataSet(List<PieEntry> entries, String label) {
        _entries = entries != null ? entries : new ArrayList<PieEntry>();
        _label = label;
    }

    /**
     * Takes any value here; MPAndroidChart clamps the slice space to between 0 and 20 dp.
     */
    public void setSliceSpace(float spaceDp) {
        _sliceSpace = spaceDp;
    }

    public void setColors(int... colors) {
        _colors = colors;
    }

    public void setDrawValues(boolean enabled) {
        _drawValues = enabled;
    }

    public List<PieEntry> getEntries() { return _entries; }
    public String getLabel() { return _label; }
    public float getSliceSpace() { return _sliceSpace; }
    public boolean isDrawValuesEnabled() { return _drawValues; }

    public int getColor(int index) {
        return _colors[index % _colors.length];
    }
}
