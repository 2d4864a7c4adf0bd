/*
 * Holds one achievement row read from a database cursor and turns its stored keys into display
 * values through App: a localized name, a description with Value filled in, a drawable looked up
 * by name, and a category label. The image id and the category are resolved on first use and
 * cached in fields.
 */
package com.synotor.moneyquiz.objects;

import android.annotation.SuppressLint;
import android.database.Cursor;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.interfaces.ListItemObject;

public class Achievement implements ListItemObject {
    public int Id;
    private String _name;
    private String _description;
    public int Value;
    /**
     * -1 means not yet looked up; getImage fills it.
     */
    @DrawableRes private int _imageResId = -1;
    private String _image;
    /**
     * -1 means not yet resolved; getCategory fills it from Type.
     */
    @StringRes private int _category = -1;
    public int Type;
    public String Timestamp;

    /**
     * Expects a cursor on a row with columns id, NameKey, DescriptionKey, Value, Image and Type;
     * Timestamp stays null until setTimestamp is called.
     */
    static public Achievement initWithCursor(Cursor cursor) {
        Achievement achievement = new Achievement();

        achievement.Id = cursor.getInt(cursor.getColumnIndex("id"));
        achievement._name  = cursor.getString(cursor.getColumnIndex("NameKey"));
        achievement._description  = cursor.getString(cursor.getColumnIndex("DescriptionKey"));
        achievement.Value = cursor.getInt(cursor.getColumnIndex("Value"));
        achievement._image  = cursor.getString(cursor.getColumnIndex("Image"));
        achievement.Type = cursor.getInt(cursor.getColumnIndex("Type"));

        return achievement;
    }

    public void setTimestamp(String value) {
        Timestamp = value;
    }

    public String getName() {
        return App.getLocalizedString(_name);
    }

    public String getDescription() {
        return App.getLocalizedString(_description, "" + Value);
    }

    @SuppressLint("ResourceType")
    public @DrawableRes int getImage() {
        // getIdentifier returns 0 when no drawable has that name, and 0 passes the < 1 test, so a
        // missing image is looked up again on every call instead of being cached.
        if (_imageResId < 1) _imageResId = App.getMyResources().getIdentifier(_image, "drawable", App.getContext().getPackageName());
        return _imageResId;
    }

    public String getCategory() {
        if (_category == -1) _category = getCategoryForType(Type);
        return App.getLocalizedString(_category);
    }

    /**
     * Types 1 to 6 reuse the category name strings, for example type 3 gives categoryHistory; any
     * other type falls back to the generic achievements string.
     */
    static @StringRes private int getCategoryForType(int type) {
        int category;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                category = Category.getNameForCategory(type);
                break;
            default:
                category = R.string.achievements;
        }
        return category;
    }
}
