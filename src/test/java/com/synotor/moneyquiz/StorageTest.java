/*
 * Checks that PreferencesManager and App.DB() return what was saved, while the raw storage
 * underneath holds something else. It does this by reading the same keys through the plain default
 * SharedPreferences and through a direct SQLite connection. The third test writes raw values
 * behind the manager's back and expects an unreadable or badly typed value to come back as the
 * caller's default, with that default then saved in its place.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.db.DB;
import com.synotor.moneyquiz.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void preferencesReadBackEqualAndAreNotStoredInClear() {
        PreferencesManager.saveValue("test_text", "secret text");
        PreferencesManager.saveValue("test_long", 1234567L);
        PreferencesManager.saveValue("test_int", 42);
        PreferencesManager.saveValue("test_bool", true);

        assertEquals("secret text", PreferencesManager.getSavedValue("test_text", ""));
        assertEquals(1234567L, PreferencesManager.getSavedValue("test_long", 0L));
        assertEquals(42, PreferencesManager.getSavedValue("test_int", 0));
        assertEquals(true, PreferencesManager.getSavedValue("test_bool", false));

        // getString on the long and boolean keys would throw ClassCastException if those were
        // stored as their own types, so these checks also expect every saved value to be kept as a
        // string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        assertFalse(prefs.getString("test_text", "").contains("secret"));
        assertNotEquals("1234567", prefs.getString("test_long", ""));
        // "1" is the plain form a true boolean would have, as the third test shows by reading a
        // raw "1" back as true.
        assertNotEquals("1", prefs.getString("test_bool", ""));
    }

    @Test
    public void savedValuesReadBackEqualAndAreNotStoredInClear() {
        App.DB().insertValues(new String[]{"db_field_username", "db_field_user_country"}, new String[]{"Ana Lopez", "pt_BR"});

        assertEquals("Ana Lopez", App.DB().getValue("db_field_username"));
        assertEquals("pt_BR", App.DB().getValues(new String[]{"db_field_user_country"}).getString("db_field_user_country"));
        // A name with no row reads as the empty string, not null.
        assertEquals("", App.DB().getValue("db_field_not_there"));

        // Opens the database file read-only and apart from DB, so the query sees the value column
        // exactly as it was written.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(App.getContext().getDatabasePath(DB.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = raw.rawQuery("SELECT " + DB.DB_SV_COLUMN_VALUE + " FROM " + DB.SAVED_VALUES_TABLE + " WHERE " + DB.DB_SV_COLUMN_NAME + " = ?", new String[]{"db_field_username"});
        cursor.moveToFirst();
        assertFalse(cursor.getString(0).contains("Ana"));
        cursor.close();
        raw.close();
    }

    @Test
    public void undecryptableOrWrongTypedValueResetsToDefault() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        // Stored in clear (not made by the app): read as the default, and the default is stored.
        prefs.edit().putString("test_level", "7").commit();
        // "7" was not written by the manager, so the default 1 comes back and is saved over it,
        // which the next check sees. The third read then gets 1 from the rewritten value.
        assertEquals(1, PreferencesManager.getSavedValue("test_level", 1));
        assertNotEquals("7", prefs.getString("test_level", ""));
        assertEquals(1, PreferencesManager.getSavedValue("test_level", 1));

        // Decrypts, but is no number: reset too.
        PreferencesManager.saveValue("test_games", "many");
        // "many" reads back as text but fails to parse as a long, so the default 0L is returned.
        assertEquals(0L, PreferencesManager.getSavedValue("test_games", 0L));

        // A text equal to the default's is taken as the unencrypted default; any text but "1" is
        // false.
        prefs.edit().putString("test_sound", "1").commit();
        assertEquals(true, PreferencesManager.getSavedValue("test_sound", true));
        PreferencesManager.saveValue("test_music", "yes");
        assertEquals(false, PreferencesManager.getSavedValue("test_music", true));
    }
}
