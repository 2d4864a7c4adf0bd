/*
 * Exercises LifeManager through the Home screen, the out-of-lives dialog and direct calls. Each
 * test starts from a freshly built Home with five lives and the first-run flag cleared. tearDown
 * stops the static timer, because its state would otherwise carry into the next test. Elapsed time
 * is simulated by writing the next-update timestamp straight into preferences and then triggering
 * a resume or LifeManager.init. The real clock is waited on only where the scheduled timer itself
 * is checked.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.fragments.dialogs.OutOfLivesDialogFragment;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Lives: one lost per lost game, one back every 10 minutes up to the maximum, the
 * out-of-lives dialog with its countdown, a life for a rewarded video; then LifeManager's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LivesTest {

    /**
     * Preference key for the time, in epoch milliseconds, when the next life is due; tests move it
     * to simulate waiting.
     */
    private static final String NEXT_UPDATE = "preferences_lives_next_update";
    /**
     * One minute in milliseconds, the unit of System.currentTimeMillis and of
     * getTimeUntilNextUpdate.
     */
    private static final long MINUTE = 60 * 1000;

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() {
        PreferencesManager.saveValue(PreferencesManager.PREF_GENERAL_FIRST_RUN, false);
        // Built in setUp, so every test starts with Home resumed and its lives label drawn.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Runs the work Home posted during setup before any test asserts.
        idle();
    }

    @After
    public void tearDown() {
        // LifeManager's timer and flags are static: stop the timer for the next test.
        LifeManager.onAppClosed();
    }

    @Test
    public void lostGamesUseUpLivesAndTheWaitGivesOneBack() {
        // The starting count is 5, the regular maximum.
        assertEquals("Lives: 5", text(home.findViewById(R.id.livesTextView)));

        // Each pass starts PlayActivity and ends the game as lost through GameManager without
        // running it, so the count goes 5, 4, 3, 2, 1, 0.
        for (int i = 0; i < 5; i++) {
            home.findViewById(R.id.playButton).performClick();
            idle();
            // getNextStartedActivity also takes the intent off the queue, so the null check after
            // the loop sees only the sixth click.
            assertEquals(PlayActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            GameManager.endGame(false);
        }
        assertEquals(0, LifeManager.getLives());

        home.findViewById(R.id.playButton).performClick();
        idle();
        // With 0 lives, the click opens the dialog instead of PlayActivity.
        assertNull(shadowOf(home).getNextStartedActivity());
        OutOfLivesDialogFragment dialog = outOfLivesDialog();
        assertEquals("0", text(dialog.getView().findViewById(R.id.currentLivesTextView)));
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.livesCountDownTextView).getVisibility());
        // A life was just spent, so the countdown is under ten minutes and starts with "09:".
        assertTrue(text(dialog.getView().findViewById(R.id.livesCountDownTextView)).startsWith("09:"));

        // The screen goes off; when the app comes back the next-update time lies a second behind.
        controller.pause().stop();
        // Sent while Home is stopped, so the close is recorded in the background.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // A due time one second in the past makes exactly one life due when the app resumes.
        PreferencesManager.saveValue(NEXT_UPDATE, System.currentTimeMillis() - 1000);
        // Restart and resume are what make the app catch up on the lives that are due.
        controller.restart().resume();
        idle();

        // One life came back and no more, since the next one is ten minutes further on.
        assertEquals(1, LifeManager.getLives());
        assertEquals("Lives: 1", text(home.findViewById(R.id.livesTextView)));
        // The dialog that is still open refreshed its own count as well.
        assertEquals("1", text(dialog.getView().findViewById(R.id.currentLivesTextView)));
        // The countdown restarted for the following life, again under ten minutes.
        assertTrue(text(dialog.getView().findViewById(R.id.livesCountDownTextView)).startsWith("09:"));
    }

    @Test
    public void aVideoFromTheOutOfLivesDialogGivesALifeAndStartsTheGame() {
        // Taking 5 from 5 empties the lives without playing any games.
        LifeManager.addLives(-5);
        home.findViewById(R.id.playButton).performClick();
        idle();
        OutOfLivesDialogFragment dialog = outOfLivesDialog();

        dialog.getView().findViewById(R.id.watchAVideoButton).performClick();
        idle();

        assertEquals(1, LifeManager.getLives());
        assertFalse(dialog.isAdded());
        // The life from the video starts the game at once, yet the count still reads 1, because a
        // life is taken only when a game is lost.
        assertEquals(PlayActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** A video closed before its end, as a network reports it. */
    @Test
    public void aVideoClosedBeforeItsEndGivesNoLife() {
        LifeManager.addLives(-5);
        home.findViewById(R.id.playButton).performClick();
        idle();
        OutOfLivesDialogFragment dialog = outOfLivesDialog();

        // Calls the delegate methods in the order a network would: the reward callback with false,
        // then the hide.
        dialog.rewardVideoGiveReward(false);
        dialog.videoDidHide();
        idle();

        assertEquals(0, LifeManager.getLives());
        assertTrue(dialog.isAdded());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void addLivesClampsAndSpendsPushLivesFirst() {
        // 5 + 3 is capped at the maximum of 5; at the maximum no update is pending, so the time
        // left is negative.
        LifeManager.addLives(3);
        assertEquals(5, LifeManager.getLives());
        assertTrue(LifeManager.getTimeUntilNextUpdate() < 0);

        // 5 - 7 stops at 0 rather than -2, and a full wait of more than nine minutes starts.
        LifeManager.addLives(-7);
        assertEquals(0, LifeManager.getLives());
        assertTrue(LifeManager.getTimeUntilNextUpdate() > 9 * MINUTE);

        // 0 + 10 also stops at 5, which clears the pending update again.
        LifeManager.addLives(10);
        assertEquals(5, LifeManager.getLives());
        assertTrue(LifeManager.getTimeUntilNextUpdate() < 0);

        // A loss spends one push life, whatever the amount, and leaves the regular lives alone.
        LifeManager.setPushLives(2);
        // Push lives sit on top of both the count and the maximum: 5 + 2 = 7.
        assertEquals(7, LifeManager.getLives());
        assertEquals(7, LifeManager.getMaxLives());
        // -3 spends a single push life, so 7 becomes 6; the five regular lives stay full, so no
        // timer starts.
        LifeManager.addLives(-3);
        assertEquals(6, LifeManager.getLives());
        assertTrue(LifeManager.getTimeUntilNextUpdate() < 0);
    }

    @Test
    public void initAfterTheAppWasClosedCatchesUpAndRestartsTheTimer() throws Exception {
        // 5 - 4 leaves 1 life, so a refill is pending.
        LifeManager.addLives(-4);

        // Without a close first, init(true) changes nothing.
        PreferencesManager.saveValue(NEXT_UPDATE, System.currentTimeMillis() - 5 * MINUTE);
        LifeManager.init(true);
        assertEquals(1, LifeManager.getLives());

        // Due 5 minutes ago: one life, and the next one 5 minutes from now.
        LifeManager.onAppClosed();
        LifeManager.init(true);
        assertEquals(2, LifeManager.getLives());
        long left = LifeManager.getTimeUntilNextUpdate();
        // The upper bound is 10 - 5 = 5 minutes; the lower bound allows for the time spent since
        // init.
        assertTrue(left > 4 * MINUTE && left <= 5 * MINUTE);

        // Due a moment from now: the timer is scheduled at the stored time and adds the life.
        LifeManager.onAppClosed();
        // 200 ms ahead, so init schedules the timer instead of adding a life.
        PreferencesManager.saveValue(NEXT_UPDATE, System.currentTimeMillis() + 200);
        LifeManager.init(true);
        // Polls for at most 100 × 50 ms = 5 s. When the timer fires and schedules the next life,
        // the time left jumps past nine minutes and the loop ends.
        for (int i = 0; i < 100 && LifeManager.getTimeUntilNextUpdate() < 9 * MINUTE; i++) {
            Thread.sleep(50);
        }
        // The count reaches 3 only if the timer really fired; the loop itself does not fail on
        // timeout.
        assertEquals(3, LifeManager.getLives());

        // Due an hour ago: filled up to the maximum, and nothing more is scheduled.
        LifeManager.onAppClosed();
        // Sixty minutes late is six ten-minute steps, more than the 2 lives missing, so the count
        // stops at 5.
        PreferencesManager.saveValue(NEXT_UPDATE, System.currentTimeMillis() - 60 * MINUTE);
        LifeManager.init(true);
        assertEquals(5, LifeManager.getLives());
        assertTrue(LifeManager.getTimeUntilNextUpdate() < 0);
    }

    @Test
    public void boughtLivesRaiseTheMaximumAndInfiniteLivesNeverRunOut() {
        // Starts without premium, so the first purchase is what turns it on.
        assertFalse(PreferencesManager.IsPremium());
        // The SKU comes from the localized resources, so the test follows whatever string they
        // define.
        LifeManager.givePurchase(App.getLocalizedString(R.string.inAppMoreLivesSKU));
        // This purchase raises the maximum to 10 and fills the count up to it.
        assertEquals(10, LifeManager.getMaxLives());
        assertEquals(10, LifeManager.getLives());
        assertTrue(PreferencesManager.IsPremium());

        // Bought lives are replaced, not added.
        LifeManager.givePurchase(App.getLocalizedString(R.string.inAppEvenMoreLivesSKU));
        // 15, not 10 + 15 = 25.
        assertEquals(15, LifeManager.getMaxLives());
        LifeManager.addLives(-15);
        // Recharge refills from 0 to the bought maximum of 15.
        LifeManager.givePurchase(App.getLocalizedString(R.string.inAppRechargeLivesSKU));
        assertEquals(15, LifeManager.getLives());

        // An unknown SKU and null are both ignored, leaving the maximum at 15.
        LifeManager.givePurchase("unknown");
        LifeManager.givePurchase(null);
        assertEquals(15, LifeManager.getMaxLives());

        LifeManager.givePurchase(App.getLocalizedString(R.string.inAppInfiniteLivesSKU));
        // With infinite lives a lost game takes nothing, so the count stays at 15.
        GameManager.endGame(false);
        assertEquals(15, LifeManager.getLives());
        // Pause and resume make Home refresh its lives label before it is read.
        controller.pause().resume();
        assertEquals("Lives: \u221E", text(home.findViewById(R.id.livesTextView)));
    }

    private OutOfLivesDialogFragment outOfLivesDialog() {
        // Finds the dialog by the same name tag it is shown with, and gives null when it is not
        // shown.
        return (OutOfLivesDialogFragment) home.getFragmentManager().findFragmentByTag(OutOfLivesDialogFragment.getNameTag());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock, so delayed work
        // is not fired.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
