/*
 * Starts PlayActivity at a chosen question and loses it by betting everything on a wrong answer,
 * then checks the continue offer, the interstitial, game over, play again, leave and quitting with
 * Back. startGame sets GameManager.CurrentQuestionIndex between Home's play click and building
 * Play, and chooseCategory, loseQuestion and waitFor move the main looper through the screen's
 * delayed steps. setUp resets sounds, first-run flags, static App flags and the ad network lists
 * before every test. Which ads showed is read back from the analytics tracker's log lines, and
 * each game over is compared against the matching show events.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.fragments.dialogs.ChooseCategoryDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.ContinueDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.GameOverDialogFragment;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.views.game.AnswerView;
import com.synotor.wmads.WMAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * A lost game. A wrong answer from question 4 on offers one continue by a rewarded video;
 * declining, or losing without a continue, shows the interstitial (not for premium users) and then
 * game over, with play again or leave; Back during a question asks before quitting.
 * A question is lost by putting the whole bank on a wrong answer and betting.
 */
@RunWith(RobolectricTestRunner.class)
public class LoseTest {

    HomeActivity home;
    PlayActivity play;
    /**
     * The answer that loseQuestion bet on, kept so that a test can check its money image
     * afterwards.
     */
    AnswerView wrong;

    @Before
    public void setUp() {
        // Robolectric's MediaPlayer knows none of the raw sounds.
        PreferencesManager.setSoundSettings(false);
        PreferencesManager.setMusicSettings(false);
        // With the first-run and first-game flags cleared, no rules dialog comes first, so the
        // category choice is the first dialog.
        PreferencesManager.saveValue("preferences_general_first_run", false);
        PreferencesManager.saveValue("preferences_general_first_game", false);
        // These App flags are static, so they are set to known values before every test.
        App.firstRunSinceClose = true;
        App.didQuitGame = false;
        // Emptying both lists lets Home fill them again from the current preferences, which
        // unityInterstitialBeforeGameOver relies on.
        WMAdManager.Companion.getFullScreenNetworks().clear();
        WMAdManager.Companion.getRewardVideosNetworks().clear();
    }

    /** Home (which sets up the ad networks) and Play; questionIndex stands for the right answers before. */
    private void startGame(int questionIndex) {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.playButton).performClick();
        // Set between the click and building Play so that Play opens on this question; for
        // example, 3 means question 4.
        GameManager.CurrentQuestionIndex = questionIndex;
        play = Robolectric.buildActivity(PlayActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        chooseCategory();
    }

    private void chooseCategory() {
        DialogFragment category = waitFor(ChooseCategoryDialogFragment.getNameTag());
        category.getView().findViewById(R.id.category1ContainerLinearLayout).performClick();
        // Three seconds of looper time cover the intro after the choice, so the question then
        // accepts touches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Puts the whole bank on a wrong answer, bets, and waits for the given dialog. */
    private DialogFragment loseQuestion(String tag) {
        // Keeps an active answer that the question marks as wrong; if there are several, the last
        // one found is used.
        for (AnswerView answer : new AnswerView[]{play._answerView1, play._answerView2, play._answerView3, play._answerView4})
            if (answer.isActive() && !play._currentQuestion.isAnswerCorrect(answer.getAnswer()))
                wrong = answer;
        // Each tap moves money from the bank onto the wrong answer, so the loop ends only when the
        // bank is 0 and all the money sits on that answer.
        while (play._moneyView.getValue() > 0)
            tap(wrong);
        // With nothing on the right answer, the bet loses the question once it is scored.
        tap(play._moneyView.getBetButton());
        return waitFor(tag);
    }

    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates, so the touch lands on that view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP with the same time and place make a tap, not a long press.
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Runs the screen's delayed steps (scoring takes 3.5 s), then looks the dialog up. */
    private DialogFragment waitFor(String tag) {
        // Five seconds of looper time outlast the 3.5 s of scoring; the result is null when no
        // fragment has that tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return (DialogFragment) play.getFragmentManager().findFragmentByTag(tag);
    }

    private void click(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Counts an analytics event; the tracker is added again for every test of the class. */
    private static int events(String action) {
        int count = 0;
        // The trailing space after the action name keeps one name from also matching a longer name
        // that begins with it. Because the tracker repeats per test, the tests compare two counts
        // with each other instead of expecting a fixed number.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WMGAITracker"))
            if (item.msg.contains("action=" + action + " "))
                count++;
        return count;
    }

    private static long gamesTotal() {
        // Read from the stats preference, and 0 when it has never been saved.
        return (Long) PreferencesManager.getSavedValue("preferences_stats_games_total", 0L);
    }

    @Test
    public void wrongAnswerAtQuestion4_continueByVideo_thenBackAsksToQuit() {
        // Three right answers before, so the loss falls on question 4, the first question that
        // offers a continue.
        startGame(3);
        DialogFragment continueDialog = loseQuestion(ContinueDialogFragment.getNameTag());
        assertNotNull("a wrong answer at question 4 offers a continue", continueDialog);
        assertTrue("the lost money's image keeps its size once it has faded", wrong.getMoneyImageView().getWidth() > 0);

        click(continueDialog, R.id.watchAVideoButton);
        assertNotNull("after the video the game goes on with a new category choice", waitFor(ChooseCategoryDialogFragment.getNameTag()));
        assertNull(play.getFragmentManager().findFragmentByTag(ContinueDialogFragment.getNameTag()));
        // The video replays question 4 with the full starting bank of 1000000.
        assertEquals(3, GameManager.CurrentQuestionIndex);
        assertEquals(1000000, GameManager.CurrentScore);
        assertFalse("the continue is used", GameManager.canUseContinue());
        assertEquals("a continued game is not lost", 0, gamesTotal());

        chooseCategory();
        play.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("Back asks before quitting", confirm != null && confirm.isShowing());
        assertEquals(App.getLocalizedString(R.string.quitTheGameConfirmation), shadowOf(confirm).getMessage().toString());
        // The positive button confirms the quit, which finishes Play and sets App.didQuitGame.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(play.isFinishing());
        assertTrue(App.didQuitGame);
        assertEquals("a quit game counts as lost", 1, gamesTotal());
        assertEquals(4, LifeManager.getLives());
    }

    @Test
    public void declinedContinue_interstitialThenGameOver_playAgainAndLeave() {
        startGame(3);
        click(loseQuestion(ContinueDialogFragment.getNameTag()), R.id.noThanksButton);
        DialogFragment gameOver = waitFor(GameOverDialogFragment.getNameTag());
        assertNotNull("declining ends on game over", gameOver);
        // Each game over should come with one interstitial show, so the two counts stay equal
        // however many times the tracker logs.
        assertEquals("the interstitial showed before game over", events("Final Game Over"), events("WMAdMob Show"));
        assertEquals(1, gamesTotal());
        assertEquals(4, LifeManager.getLives());

        click(gameOver, R.id.playAgainButton);
        // Play again resets the question index, the score and the continue.
        assertEquals("play again starts a new game", 0, GameManager.CurrentQuestionIndex);
        assertEquals(1000000, GameManager.CurrentScore);
        assertTrue(GameManager.canUseContinue());
        chooseCategory();

        // At question 1 no continue is offered: straight to the interstitial and game over.
        gameOver = loseQuestion(GameOverDialogFragment.getNameTag());
        assertNotNull(gameOver);
        assertNull(play.getFragmentManager().findFragmentByTag(ContinueDialogFragment.getNameTag()));
        assertEquals(events("Final Game Over"), events("WMAdMob Show"));
        assertEquals(2, gamesTotal());

        click(gameOver, R.id.leaveButton);
        assertTrue("leave goes back to Home", play.isFinishing());
    }

    @Test
    public void continueOnlyOnce_andItTakesBackTheLastQuestionLoss() {
        // Starts at the eighth and last question.
        startGame(7);
        click(loseQuestion(ContinueDialogFragment.getNameTag()), R.id.watchAVideoButton);
        // The continue takes back the lost-last-question stat that the loss had counted.
        assertEquals("a continued last question is not lost", 0L, PreferencesManager.getSavedValue("preferences_stats_lost_last_question", 0L));

        chooseCategory();
        assertNotNull("no second continue", loseQuestion(GameOverDialogFragment.getNameTag()));
        assertNull(play.getFragmentManager().findFragmentByTag(ContinueDialogFragment.getNameTag()));
        // The second loss has no continue left to undo it, so the stat stays at 1.
        assertEquals(1L, PreferencesManager.getSavedValue("preferences_stats_lost_last_question", 0L));
        assertEquals(1, gamesTotal());
    }

    /** Mediation names Unity for full-screen ads, whose zones have no video home. */
    @Test
    public void unityInterstitialBeforeGameOver() {
        // Written before startGame so that Home reads it when it sets up the full-screen networks.
        App.getContext().getSharedPreferences("wm_ad_mediation", Context.MODE_PRIVATE).edit().putString("full_screen_networks_9", "Unity").commit();
        // A loss at question 1, where no continue is offered, goes straight to the interstitial.
        startGame(0);
        assertNotNull(loseQuestion(GameOverDialogFragment.getNameTag()));
        // Every game over should match a show event from the network named in mediation.
        assertEquals(events("Final Game Over"), events("WMUnityAds Show"));
    }

    @Test
    public void premiumLossAtQuestion3_noContinueNoInterstitial() {
        startGame(2);
        // Premium bought after the interstitial was loaded (as with one left from an earlier game).
        PreferencesManager.setIsPremium(true);
        assertNotNull(loseQuestion(GameOverDialogFragment.getNameTag()));
        assertNull("no continue before question 4", play.getFragmentManager().findFragmentByTag(ContinueDialogFragment.getNameTag()));
        assertTrue(events("Final Game Over") > 0);
        // A premium user gets game over but no interstitial, even though one was loaded.
        assertEquals(0, events("WMAdMob Show"));
    }
}
