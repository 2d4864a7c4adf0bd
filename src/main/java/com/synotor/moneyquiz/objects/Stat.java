/*
 * One percentage row for the stats list: a localized name, a description formatted with the
 * denominator, numerator over denominator shown as a rounded percentage, and an optional category
 * icon.
 */
package com.synotor.moneyquiz.objects;

import androidx.annotation.StringRes;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.interfaces.ListItemObject;

public class Stat implements ListItemObject {
    private @StringRes int _name;
    private @StringRes int _formatKey;
    private long _numeratorValue;
    private long _denominatorValue;
    /**
     * Stays -1 until setCategory is called; getCategoryImage then yields 0.
     */
    private int _category = -1;

    public Stat(@StringRes int name, @StringRes int key, long numerator, long denominator) {
        _name = name;
        _formatKey = key;
        _numeratorValue = numerator;
        _denominatorValue = denominator;
    }

    public String getName() {
        return App.getLocalizedString(_name);
    }
    public String getDescription() {
        return App.getLocalizedString(_formatKey, "" + _denominatorValue);
    }
    public String getPercentage() {
        // Example: 7 of 9 gives 0.777..., times 100 is 77.78, which rounds to "78 %".
        return Math.round(getPercentageFloat() * 100) + " %";
    }
    public float getPercentageFloat() {
        // A zero or negative denominator gives 0 instead of dividing, so an empty stat reads "0
        // %".
        return _denominatorValue > 0 ? (float) _numeratorValue / (float) _denominatorValue : 0;
    }
    public void setCategory(int category) {
        _category = category;
    }
    public int getCategoryImage() {
        return Category.getImageForCategory(_category);
    }
}
