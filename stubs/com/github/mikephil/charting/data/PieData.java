package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's PieData: the data set a PieChart draws.
 */
public class PieData {

    private final PieDataSet _dataSet;

    public PieData(PieDataSet dataSet) {
        _dataSet = dataSet;
    }

    /** Applies to the data set. */
    public void setDrawValues(boolean enabled) {
        _dataSet.setDrawValues(enabled);
    }

    public PieDataSet getDataSet() {
        return _dataSet;
    }
}
