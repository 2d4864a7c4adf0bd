/*
 * Checks language switching end to end: the settings panel's flag and picker dialog, the stored
 * language code, and the question database file that questions are drawn from. storedText reads a
 * question's text straight from the copied per-language SQLite file. drawGame draws a whole game
 * through GameManager, so each test compares what the game serves with what the file holds. Every
 * test relies on setUp clearing the first-run flag before any activity is built.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.classes.SuperActivity;
import com.synotor.moneyquiz.db.DB;
import com.synotor.moneyquiz.fragments.dialogs.LanguageDialogFragment;
import com.synotor.moneyquiz.objects.Question;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The language picker from the settings panel changes the flag and the question database.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Before
    public void setUp() {
        PreferencesManager.saveValue(PreferencesManager.PREF_GENERAL_FIRST_RUN, false);
    }

    /** The text of question id in the copied question database of language. */
    private static String storedText(String language, int id) {
        // The file name is DB_QUESTIONS_NAME, an underscore and the language code, so "de" opens
        // the file ending in "_de". It is opened read-only, so the check cannot alter it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.getContext().getDatabasePath(DB.DB_QUESTIONS_NAME + "_" + language).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The id is bound as a parameter; try-with-resources closes the cursor before finally
        // closes the database.
        try (Cursor c = db.rawQuery("SELECT Pergunta FROM pergunta WHERE idPergunta = ?", new String[]{"" + id})) {
            // Returns null when no row has that id, which makes the caller's assertEquals fail
            // against the drawn text.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // Closed in finally, so a failing query does not leave the file open while the next
            // language is checked.
            db.close();
        }
    }

    /** Draws the two questions of every round of a game from App.DB(). */
    private static ArrayList<Question> drawGame() {
        ArrayList<Question> drawn = new ArrayList<>();
        // Called first, so each draw starts from a new game.
        GameManager.initGame();
        // Eight rounds of two questions each; this is where the 16 checked for the English variant
        // comes from.
        for (int round = 0; round < 8; round++) {
            // getQuestions is called right after this field is set, once per round, so each call
            // draws for the round just stored.
            GameManager.CurrentQuestionIndex = round;
            ArrayList<Question> two = GameManager.getQuestions();
            assertNotNull("round " + (round + 1), two);
            // The two questions offered in a round must come from different categories.
            assertNotEquals(two.get(0).category(), two.get(1).category());
            drawn.addAll(two);
        }
        return drawn;
    }

    @Test
    public void pickerFromSettingsChangesFlagAndQuestionDatabase() {
        // The window gaining focus is what sets up the settings panel.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.settingsImageButton).performClick();
        // Advances the main looper clock by 600 ms, so delayed work from the settings click has
        // run before the panel is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View settings = home.findViewById(SuperActivity.SETTINGS_CONTAINER_VIEW_ID);
        ImageView flag = settings.findViewById(R.id.languageImageView);
        // English is the flag before any choice is made.
        assertEquals(R.drawable.icn_flag_en, shadowOf(flag.getDrawable()).getCreatedFromResId());

        settings.findViewById(R.id.languageContainerLinearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up by the dialog's name tag; a cast failure or null here means the picker did not
        // open.
        DialogFragment picker = (DialogFragment) home.getFragmentManager().findFragmentByTag(LanguageDialogFragment.getNameTag());
        assertTrue(picker.getDialog().isShowing());
        picker.getDialog().findViewById(R.id.languageDEImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Picking a language dismisses the dialog, so the tag no longer finds a fragment.
        assertNull(home.getFragmentManager().findFragmentByTag(LanguageDialogFragment.getNameTag()));
        assertEquals("de", PreferencesManager.getLanguage());
        // The same ImageView found before the click now shows the German flag, so the panel was
        // updated in place.
        assertEquals(R.drawable.icn_flag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // Each drawn question must match the German text of its id and differ from the English
        // text of that id, which shows the draw came from the German file.
        for (Question question : drawGame()) {
            assertEquals(storedText("de", question.id()), question.questionText());
            assertNotEquals(storedText("en", question.id()), question.questionText());
        }
    }

    @Test
    public void everyOfferedLanguageOpensAndDrawsItsOwnQuestions() {
        // Both English variants plus nine other codes; the values with an underscore are stored as
        // given.
        for (String language : new String[]{"de", "es", "en_US", "en_UK", "fr", "gr", "it", "nl", "pl", "pt", "ro"}) {
            PreferencesManager.setLanguage(language);
            // Called after setLanguage, so the database is rebuilt for the language just stored.
            App.RecreateDB();
            // Only the part before the underscore names the file: en_US and en_UK both read the
            // _en file, while de stays de.
            String shortLanguage = language.split("_")[0];
            // The language is the failure message, so a failing assertion names the code.
            for (Question question : drawGame())
                assertEquals(language, storedText(shortLanguage, question.id()), question.questionText());
        }
    }

    @Test
    public void englishVariantsShareTheEnglishDatabaseButKeepTheirFlag() {
        PreferencesManager.setLanguage("en_UK");
        App.RecreateDB();
        // The short code drops the variant, matching the shared database file.
        assertEquals("en", PreferencesManager.getLanguageShort());
        // The flag, unlike the database, keeps the UK variant.
        assertEquals(R.drawable.icn_flag_uk, PreferencesManager.getLanguageFlag());
        // 8 rounds of 2 questions give 16.
        assertEquals(16, drawGame().size());

        // The picker outlines the stored variant, and picking it again changes nothing.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Shown directly rather than through the settings panel, since only the dialog's own state
        // is checked here.
        LanguageDialogFragment picker = new LanguageDialogFragment();
        picker.show(home.getFragmentManager(), LanguageDialogFragment.getNameTag());
        shadowOf(Looper.getMainLooper()).idle();
        // The stored variant's button gets a GradientDrawable background as its outline and the
        // plain English one does not, which tells the two variants apart.
        assertTrue(picker.getDialog().findViewById(R.id.languageENUKImageButton).getBackground() instanceof GradientDrawable);
        assertFalse(picker.getDialog().findViewById(R.id.languageENImageButton).getBackground() instanceof GradientDrawable);
        picker.getDialog().findViewById(R.id.languageENUKImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still en_UK after the click, so picking the outlined variant again keeps the same code.
        assertEquals("en_UK", PreferencesManager.getLanguage());
    }
}
