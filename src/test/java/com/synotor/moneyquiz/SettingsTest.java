/*
 * Checks the sliding settings panel that SuperActivity screens share: where it sits open and
 * closed, how the sound and music rows change stored flags that MediaUtils follows, which rows
 * each screen shows, the rules dialog and the feedback mail. ShadowMediaPlayer is set to give
 * every source a one-second media info and to record each created player, so a test can tell
 * whether any sound was started. Opening the panel is followed by 600 ms of looper time so the
 * slide has ended before positions are read.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.classes.SuperActivity;
import com.synotor.moneyquiz.fragments.dialogs.RulesDialogFragment;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The settings panel: open and close, sound and music, rules, feedback mail.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Filled by the create listener set in setUp; tests clear it right before the calls they
     * measure.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        PreferencesManager.saveValue(PreferencesManager.PREF_GENERAL_FIRST_RUN, false);
        // Gives every data source a duration of 1000 ms and no preparation delay, so shadow
        // players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Home with its window focused, the settings panel opened by its button. */
    private static HomeActivity homeWithSettingsOpen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.settingsImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return home;
    }

    private static void click(HomeActivity home, int id) {
        // Rows are looked up inside the settings container, since the screen's own content can use
        // the same ids.
        home.findViewById(SuperActivity.SETTINGS_CONTAINER_VIEW_ID).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int iconOf(HomeActivity home, int id) {
        // getCreatedFromResId tells which drawable resource the icon was loaded from, so the on
        // and off states can be compared by id.
        return shadowOf(((ImageView) home.findViewById(SuperActivity.SETTINGS_CONTAINER_VIEW_ID).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void panelOpensBesideTheContentAndBackClosesIt() {
        HomeActivity home = homeWithSettingsOpen();
        View content = home.findViewById(SuperActivity.CONTENT_VIEW_ID);
        View settings = home.findViewById(SuperActivity.SETTINGS_CONTAINER_VIEW_ID);
        int width = settings.getWidth();
        assertTrue(width > 0);
        // When open, the content is shifted left by the panel's width, the panel ends at the right
        // edge and the overlay is fully opaque.
        assertEquals(-width, content.getX(), 1f);
        assertEquals(content.getWidth() - width, settings.getX(), 1f);
        assertEquals(1f, home.findViewById(SuperActivity.OVERLAY_VIEW_ID).getAlpha(), 0.01f);

        // Back with the panel open closes the panel and does not finish the activity.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(home.isFinishing());
        assertEquals(0f, content.getX(), 1f);
        assertEquals(content.getWidth(), settings.getX(), 1f);
        assertEquals(0f, home.findViewById(SuperActivity.OVERLAY_VIEW_ID).getAlpha(), 0.01f);
    }

    @Test
    public void soundAndMusicRowsToggleStoredSettingsThatMediaUtilsObeys() {
        HomeActivity home = homeWithSettingsOpen();
        // One click on each row switches it off, so both settings start out on.
        click(home, R.id.soundContainerLinearLayout);
        click(home, R.id.backgroundMusicContainerLinearLayout);
        assertFalse(PreferencesManager.canPlaySound());
        assertFalse(PreferencesManager.canPlayMusic());
        assertEquals(R.drawable.icn_sound_off, iconOf(home, R.id.soundIconImage));
        assertEquals(R.drawable.icn_music_off, iconOf(home, R.id.backgroundMusicIconImage));

        players.clear();
        MediaUtils.playClick();
        MediaUtils.playWinner();
        MediaUtils.playMusic();
        shadowOf(Looper.getMainLooper()).idle();
        // With both flags off, none of the three play calls creates a player.
        assertTrue(players.isEmpty());

        // Another screen's panel shows the stored state; turning both on again lets them play.
        HomeActivity other = homeWithSettingsOpen();
        assertEquals(R.drawable.icn_sound_off, iconOf(other, R.id.soundIconImage));
        click(other, R.id.soundContainerLinearLayout);
        click(other, R.id.backgroundMusicContainerLinearLayout);
        assertEquals(R.drawable.icn_sound_on, iconOf(other, R.id.soundIconImage));
        assertEquals(R.drawable.icn_music_on, iconOf(other, R.id.backgroundMusicIconImage));
        players.clear();
        MediaUtils.playMusic();
        // playMusic creates and starts its player at once, with no looper idle before the check.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        MediaUtils.playClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A click sound gets its own player, separate from the music one.
        assertEquals(2, players.size());
        MediaUtils.stopMusic();
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void gameAndProfileScreensOfferTheirOwnRows() {
        // The game is set up before PlayActivity is built.
        GameManager.initGame();
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        play.findViewById(R.id.settingsImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View panel = play.findViewById(SuperActivity.SETTINGS_CONTAINER_VIEW_ID);
        // The panel's left edge lies inside the content width, so the panel is open on the game
        // screen.
        assertTrue(panel.getX() < play.findViewById(SuperActivity.CONTENT_VIEW_ID).getWidth());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.quitTheGameContainerLinearLayout).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.soundContainerLinearLayout).getVisibility());
        for (int id : new int[]{R.id.languageContainerLinearLayout, R.id.feedbackContainerLinearLayout, R.id.profileContainerLinearLayout, R.id.loginContainerLinearLayout, R.id.updateQuestionsContainerLinearLayout})
            assertEquals(View.GONE, panel.findViewById(id).getVisibility());

        // The profile screen sets its row visibility without the panel being opened.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        panel = profile.findViewById(SuperActivity.SETTINGS_CONTAINER_VIEW_ID);
        assertEquals(View.GONE, panel.findViewById(R.id.profileContainerLinearLayout).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.quitTheGameContainerLinearLayout).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.languageContainerLinearLayout).getVisibility());
    }

    @Test
    public void rulesRowShowsTheRulesAndBackClosesOnlyThem() {
        HomeActivity home = homeWithSettingsOpen();
        click(home, R.id.rulesContainerLinearLayout);
        DialogFragment rules = (DialogFragment) home.getFragmentManager().findFragmentByTag(RulesDialogFragment.getNameTag());
        assertTrue(rules.getDialog().isShowing());
        assertEquals(App.getLocalizedString(R.string.rulesHowToBetLine1), ((TextView) rules.getDialog().findViewById(R.id.rulesHowToBetLine1TextView)).getText().toString());

        // Back removes only the rules fragment; the content stays shifted, so the panel is still
        // open.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getFragmentManager().findFragmentByTag(RulesDialogFragment.getNameTag()));
        assertFalse(home.findViewById(SuperActivity.CONTENT_VIEW_ID).getX() == 0);

        click(home, R.id.rulesContainerLinearLayout);
        rules = (DialogFragment) home.getFragmentManager().findFragmentByTag(RulesDialogFragment.getNameTag());
        // The dialog's close button removes the fragment as well.
        rules.getDialog().findViewById(R.id.closeImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getFragmentManager().findFragmentByTag(RulesDialogFragment.getNameTag()));
    }

    @Test
    public void feedbackMailReportsTheStoredDatabaseVersionForEnUS() {
        PreferencesManager.setLanguage("en_US");
        App.RecreateDB();
        HashMap<String, Integer> versions = new HashMap<>();
        // The version is stored under the key "en" while the language is en_US, and the mail still
        // reports 170.
        versions.put("en", 170);
        App.DB().updateVersions(versions);
        // The stored user id shows up in the mail body as "ID: 42".
        App.DB().insertValue("42", "db_field_user_id");

        HomeActivity home = homeWithSettingsOpen();
        click(home, R.id.feedbackContainerLinearLayout);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@feedback.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(App.getLocalizedString(R.string.app_name) + " - " + App.getLocalizedString(R.string.feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("App Version: 1.0 (1) "));
        assertTrue(body, body.contains("Game Language: en_US"));
        assertTrue(body, body.contains("ID: 42 "));
        // With no name stored, the body shows a dash.
        assertTrue(body, body.contains("Name: - "));
        assertTrue(body, body.endsWith("Database Version: 170"));

        // With no stored version the bundled default of the language is reported.
        PreferencesManager.setLanguage("fr");
        App.RecreateDB();
        click(home, R.id.feedbackContainerLinearLayout);
        assertTrue(shadowOf(home).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith("Database Version: 121"));
    }
}
