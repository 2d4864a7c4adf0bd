/*
 * Maps quiz category ids to their icon and name resources, and builds a Category from a database
 * row holding its id and string key. The static lookups cover ids 1 to 6 and are shared by
 * Achievement, which passes achievement types, and Stat, which passes category ids.
 */
package com.synotor.moneyquiz.objects;

import android.database.Cursor;

import androidx.annotation.StringRes;

import com.synotor.moneyquiz.R;

public class Category {
    public int Id;
    public String NameKey;

    /**
     * Reads id and NameKey from the cursor's current row; Stats later resolves NameKey to a string
     * resource by name.
     */
    static public Category initWithCursor(Cursor cursor) {
        Category category = new Category();

        category.Id = cursor.getInt(cursor.getColumnIndex("id"));
        category.NameKey = cursor.getString(cursor.getColumnIndex("NameKey"));

        return category;
    }

    /**
     * Any id outside 1 to 6 returns 0, including the -1 a Stat holds before setCategory, so
     * callers get no drawable rather than an exception.
     */
    static public int getImageForCategory(int category) {
        int image;
        switch (category) {
            case 1:
                image = R.drawable.icn_cat_geography;
                break;
            case 2:
                image = R.drawable.icn_cat_entertainment;
                break;
            case 3:
                image = R.drawable.icn_cat_history;
                break;
            case 4:
                image = R.drawable.icn_cat_art_and_literature;
                break;
            case 5:
                image = R.drawable.icn_cat_science_and_nature;
                break;
            case 6:
                image = R.drawable.icn_cat_sport_and_leisure;
                break;
            default:
                image = 0;
        }
        return image;
    }

    /**
     * Uses the same 1 to 6 range as getImageForCategory; an unknown id gives 0, which is not a
     * valid string resource.
     */
    static public @StringRes int getNameForCategory(int category) {
        int name;
        switch (category) {
            case 1:
                name = R.string.categoryGeography;
                break;
            case 2:
                name = R.string.categoryEntertainment;
                break;
            case 3:
                name = R.string.categoryHistory;
                break;
            case 4:
                name = R.string.categoryArtAndLiterature;
                break;
            case 5:
                name = R.string.categoryScienceAndNature;
                break;
            case 6:
                name = R.string.categorySportAndLeisure;
                break;
            default:
                name = 0;
        }
        return name;
    }
}
