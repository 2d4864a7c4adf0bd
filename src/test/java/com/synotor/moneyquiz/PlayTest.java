/*
 * Plays games from Home through PlayActivity to check the first-game rules, the category choice,
 * betting by tap, long press and drag, the clock, scoring and the achievement pop-ups. It also
 * checks GameManager's question draw and stats, and AchievementsManager, directly. The static
 * helpers are shared with WinTest. prepare sets the preferences and a MediaPlayer info provider,
 * start builds screens and records their controllers in started, and endScreens destroys them
 * after every test. Touches are sent to the decor view at a view's window centre. Waits either
 * advance looper time (waitFor, idleFor) or sleep in real time first (sleepAndIdle), because the
 * clock and the long press run on timer threads.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.fragments.dialogs.AchievementDialog;
import com.synotor.moneyquiz.fragments.dialogs.ChooseCategoryDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.RulesDialogFragment;
import com.synotor.moneyquiz.objects.Category;
import com.synotor.moneyquiz.objects.Question;
import com.synotor.moneyquiz.utils.AchievementsManager;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.views.game.AnswerView;
import com.synotor.moneyquiz.views.game.MoneyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * A game from Home through the rules (first game) and the category choice; betting by tap,
 * long-press and drag with one answer left empty; the clock and "Bet now"; scoring, the next
 * question and the achievement pop-up between questions. Text is measured as on a phone (native
 * graphics), so the bank's image and amount stand where a player sees them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {

    /**
     * The current test's game screen; endScreens destroys it with the other started screens.
     */
    PlayActivity play;

    @Before
    public void setUp() {
        prepare();
    }

    @After
    public void tearDown() {
        endScreens();
    }

    // The helpers are shared with WinTest.

    /** Ends the screens, as leaving them would: a game screen's clock timer stops with it. */
    static void endScreens() {
        // Pause, stop and destroy run in the same order as when a player leaves the screen.
        for (ActivityController<?> controller : started)
            controller.pause().stop().destroy();
        // Cleared so that the next test does not destroy these controllers a second time.
        started.clear();
    }

    static void prepare() {
        // Robolectric's MediaPlayer plays only sources it is told about; the sounds are long enough
        // not to loop during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The first-game flag is left as saved: the rules test relies on the first game, and the
        // other tests clear that flag themselves.
        PreferencesManager.saveValue("preferences_general_first_run", false);
        AchievementsManager.setDelegate(null);
    }

    /**
     * Every controller built by start, in order, kept so that endScreens can end them all.
     */
    static final ArrayList<ActivityController<?>> started = new ArrayList<>();

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() creates, starts, resumes and shows the screen before the looper is idled.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Home's play button, then the game screen it starts. */
    static PlayActivity playFromHome() {
        HomeActivity home = start(HomeActivity.class, null);
        home.findViewById(R.id.playButton).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Fails if Home's play button started some screen other than PlayActivity.
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        return start(PlayActivity.class, next);
    }

    static DialogFragment dialog(Activity activity, String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment that is not yet added or is being removed counts as no dialog, so a closing
        // dialog is not mistaken for one on show.
        return fragment != null && fragment.isAdded() && !fragment.isRemoving() ? (DialogFragment) fragment : null;
    }

    /** Picks the first category offered and waits out the intro until the clock runs. */
    static Question chooseCategory(PlayActivity play) {
        DialogFragment category = dialog(play, ChooseCategoryDialogFragment.getNameTag());
        assertNotNull("the category choice shows", category);
        category.getView().findViewById(R.id.category1ContainerLinearLayout).performClick();
        // Fails the test if touches are still disabled after the 10 s of looper time that waitFor
        // allows.
        assertTrue(waitFor(() -> play._interactionEnabled));
        return play._currentQuestion;
    }

    /** Idles the main looper in steps until the condition holds, for at most 10 s of its time. */
    static boolean waitFor(BooleanSupplier condition) {
        // 100 steps of 100 ms; it returns false instead of failing, so each caller makes its own
        // assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            idleFor(100);
        return condition.getAsBoolean();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The clock, the long press and the tips' timers tick on real timer threads. */
    static void sleepAndIdle(long millis) {
        try {
            // The real sleep lets the timer threads fire, and the idle then runs what they posted
            // to the main looper.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
        idle();
    }

    static float[] center(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // For example, a view at (100, 200) that is 300 by 80 gives the point (250, 240).
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    /** A touch event in window coordinates, as the screen's touch listener receives it. */
    static void touch(Activity activity, int action, View where) {
        float[] point = center(where);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        // Sent to the decor view so that the event passes through the whole window to the screen's
        // touch listener, as a real finger's would, instead of going to one view's click handler.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
        idle();
    }

    static void tap(Activity activity, View where) {
        touch(activity, MotionEvent.ACTION_DOWN, where);
        // The looper is idled between DOWN and UP but no real time passes, so no long press
        // starts.
        touch(activity, MotionEvent.ACTION_UP, where);
    }

    static AnswerView answer(Activity activity, int index) {
        // Index 0 to 3 stands for A to D; any other index throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.answerAContainerLinerLayout, R.id.answerBContainerLinerLayout, R.id.answerCContainerLinerLayout, R.id.answerDContainerLinerLayout};
        return activity.findViewById(ids[index]);
    }

    static AnswerView rightAnswer(PlayActivity play) {
        for (int i = 0; i < 4; i++)
            if (answer(play, i).isActive() && play._currentQuestion.isAnswerCorrect(answer(play, i).getAnswer()))
                return answer(play, i);
        return null;
    }

    static AnswerView wrongAnswer(PlayActivity play, int skip) {
        for (int i = 0; i < 4; i++)
            if (answer(play, i).isActive() && answer(play, i) != rightAnswer(play) && skip-- == 0)
                return answer(play, i);
        return null;
    }

    static MoneyView bank(Activity activity) {
        return activity.findViewById(R.id.moneyContailerLinearLayout);
    }

    /** Taps the right answer until the bank is empty, then "Bet now", and waits for the result. */
    static void betAllOnRightAnswer(PlayActivity play) {
        // Each tap moves 50000, so a full bank of 1000000 takes 20 taps.
        while (bank(play).getValue() > 0)
            tap(play, rightAnswer(play));
        View betNow = bank(play).getBetButton();
        assertEquals(View.VISIBLE, betNow.getVisibility());
        // Saved before the bet so that the wait can see the index rise once the question is
        // scored.
        int index = GameManager.CurrentQuestionIndex;
        tap(play, betNow);
        assertTrue("a tap at its centre scores the question", waitFor(() -> GameManager.CurrentQuestionIndex > index));
    }

    static AchievementDialog popUp() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an AchievementDialog on show counts, because getLatestDialog still returns a pop-up
        // after it has closed.
        return dialog instanceof AchievementDialog && dialog.isShowing() ? (AchievementDialog) dialog : null;
    }

    /** Closes the achievement pop-ups shown before the next category choice; returns how many. */
    static int closeAchievementPopUps(PlayActivity play) {
        int closed = 0;
        // Each round waits for either a new pop-up or the category choice; previous stops the
        // pop-up just closed from counting again.
        for (AchievementDialog last = null; ; closed++) {
            // Copied into a final local so that the lambda can use it.
            final AchievementDialog previous = last;
            waitFor(() -> (popUp() != null && popUp() != previous) || dialog(play, ChooseCategoryDialogFragment.getNameTag()) != null);
            last = popUp();
            // If there is no pop-up, or the same one is still there, nothing new appeared, so the
            // count so far is returned.
            if (last == null || last == previous)
                return closed;
            // A click on the pop-up's content closes it and lets the next one, if any, show.
            last.findViewById(android.R.id.content).performClick();
        }
    }

    static String tip(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tipsTextContentTextView)).getText().toString();
    }

    @Test
    public void playFromHome_rulesFirstThenTwoCategoriesThenTheQuestion() {
        play = playFromHome();
        // The first-game flag is not cleared in this test, so this is the first game.
        DialogFragment rules = dialog(play, RulesDialogFragment.getNameTag());
        assertNotNull("the rules show before the first game", rules);
        // The category choice waits until the rules are closed.
        assertNull(dialog(play, ChooseCategoryDialogFragment.getNameTag()));

        rules.getView().findViewById(R.id.closeImageButton).performClick();
        idle();
        DialogFragment category = dialog(play, ChooseCategoryDialogFragment.getNameTag());
        assertNotNull("closing the rules opens the category choice", category);
        String first = ((TextView) category.getView().findViewById(R.id.category1NameTextView)).getText().toString();
        String second = ((TextView) category.getView().findViewById(R.id.category2NameTextView)).getText().toString();
        // The two categories on offer must differ.
        assertNotEquals(first, second);

        Question question = chooseCategory(play);
        assertNull(dialog(play, ChooseCategoryDialogFragment.getNameTag()));
        // chooseCategory picks the first entry, so the question's category name is the first one
        // shown.
        assertEquals(first, App.getLocalizedString(Category.getNameForCategory(question.category())));
        assertEquals(question.questionText(), ((TextView) play.findViewById(R.id.questionTextView)).getText().toString());
        // Question 1 is drawn at difficulty 1.
        assertEquals(1, question.difficulty());
        for (int i = 0; i < 4; i++)
            assertTrue(answer(play, i).isActive() && !answer(play, i).getAnswer().isEmpty());
        assertNotNull(rightAnswer(play));
        assertEquals(1000000, bank(play).getValue());
        assertEquals("the first games show how to bet", App.getLocalizedString(R.string.rulesHowToBetLine1), tip(play));

        // The rules show before the first game only.
        play = playFromHome();
        assertNull(dialog(play, RulesDialogFragment.getNameTag()));
        assertNotNull(dialog(play, ChooseCategoryDialogFragment.getNameTag()));
    }

    @Test
    public void betting_tapLongPressAndDrag_leaveOneAnswerEmpty() {
        // Skips the rules, so the category choice shows at once.
        PreferencesManager.saveValue("preferences_general_first_game", false);
        play = playFromHome();
        chooseCategory(play);
        AnswerView a = answer(play, 0), b = answer(play, 1), c = answer(play, 2), d = answer(play, 3);

        tap(play, a);
        assertEquals("a tap puts 50,000 on an answer", 50000, a.getValue());
        assertEquals(950000, bank(play).getValue());

        touch(play, MotionEvent.ACTION_DOWN, b);
        // 650 ms of real time lets the long-press timer fire before the finger lifts.
        sleepAndIdle(650);
        touch(play, MotionEvent.ACTION_UP, b);
        assertEquals("a long press on an empty answer adds from the bank", 50000, b.getValue());
        assertEquals(900000, bank(play).getValue());

        // Dragging off an answer lifts 50,000 and drops it on another one.
        touch(play, MotionEvent.ACTION_DOWN, a);
        touch(play, MotionEvent.ACTION_MOVE, c);
        touch(play, MotionEvent.ACTION_UP, c);
        // Waited for because the drop lands only after further looper steps.
        assertTrue(waitFor(() -> c.getValue() == 50000));
        assertEquals(0, a.getValue());

        // Refills A from the bank: the drag moved money only between answers, so 900000 - 50000 =
        // 850000.
        tap(play, a);
        assertEquals(50000, a.getValue());
        assertEquals(850000, bank(play).getValue());

        // A, B and C hold money: D must stay empty, by tap or by a drag from the bank.
        tap(play, d);
        // D's tap is refused, since one shown answer must stay empty, and the bank stays at
        // 850000.
        assertEquals(0, d.getValue());
        assertEquals(850000, bank(play).getValue());
        assertTrue("the tip tells why", waitFor(() -> tip(play).equals(App.getLocalizedString(R.string.rulesHowToPlayLine2))));
        // The first tip's dismiss, due 8.5 s after it showed, leaves this one up.
        idleFor(7000);
        // Alpha 1 means the tip is still fully shown.
        assertEquals(1f, play.findViewById(R.id.tipsTextContentTextView).getAlpha(), 0f);

        // A long press on the bank's image lifts money from it to be dragged.
        touch(play, MotionEvent.ACTION_DOWN, bank(play).getMoneyImageView());
        sleepAndIdle(650);
        touch(play, MotionEvent.ACTION_MOVE, d);
        assertTrue("a long press on the bank lifts its money", bank(play).getValue() < 850000);
        touch(play, MotionEvent.ACTION_UP, d);
        assertTrue("the refused money flies back to the bank", waitFor(() -> bank(play).getValue() == 850000));
        assertEquals(0, d.getValue());
        // The money is conserved: 3 × 50000 + 850000 = 1000000.
        assertEquals(1000000, a.getValue() + b.getValue() + c.getValue() + bank(play).getValue());
    }

    @Test
    public void clock_halfTimeTipThenTimeUp_onlyTheRightAnswersMoneyCarriesOn() {
        PreferencesManager.saveValue("preferences_general_first_game", false);
        play = playFromHome();
        chooseCategory(play);
        // Four taps put 200000 on the right answer, and one tap puts 50000 on a wrong answer, so
        // the bank holds 1000000 - 250000 = 750000.
        for (int i = 0; i < 4; i++)
            tap(play, rightAnswer(play));
        tap(play, wrongAnswer(play, 0));
        assertEquals(750000, bank(play).getValue());

        // The clock counts wall time from the start it stores, which idling the looper does not
        // move: the start is set 31 s, then 61 s back.
        long started = (Long) PreferencesManager.getSavedValue("preferences_game_clock_start_time", 0L);
        PreferencesManager.saveValue("preferences_game_clock_start_time", started - 31000);
        // The real sleep lets the clock's timer thread tick with the moved start time.
        sleepAndIdle(200);
        // With 31 s gone the display shows at most 29, so the clock counts down from 60 s.
        assertTrue(Integer.parseInt(((TextView) play.findViewById(R.id.timerTextView)).getText().toString()) <= 29);
        assertTrue("money left in the bank at half time", waitFor(() -> tip(play).equals(App.getLocalizedString(R.string.rulesHowToPlayLine3))));

        PreferencesManager.saveValue("preferences_game_clock_start_time", started - 61000);
        sleepAndIdle(200);
        // 61 s is past the whole 60 s, so the display shows 0 and the question is scored.
        assertEquals("0", ((TextView) play.findViewById(R.id.timerTextView)).getText().toString());
        assertTrue(waitFor(() -> GameManager.CurrentQuestionIndex == 1));
        // The 50000 on the wrong answer and the 750000 left in the bank are lost; only 4 × 50000 =
        // 200000 carries on.
        assertEquals("the money on the right answer is the new bank", 200000, GameManager.CurrentScore);
        // The time-up scoring counts as a right answer in this category's stats.
        assertEquals(1L, PreferencesManager.getSavedValue("preferences_stats_question_correct_" + play._currentQuestion.category(), 0L));
    }

    /** The clock runs out while a finger still holds money lifted off the bank. */
    @Test
    public void timeUpWhileHoldingMoney_itFliesBackAndTheTouchEnds() {
        PreferencesManager.saveValue("preferences_general_first_game", false);
        play = playFromHome();
        chooseCategory(play);
        // Ten taps put 500000 on the right answer and leave 500000 in the bank.
        for (int i = 0; i < 10; i++)
            tap(play, rightAnswer(play));
        touch(play, MotionEvent.ACTION_DOWN, bank(play).getMoneyImageView());
        sleepAndIdle(650);
        // The long press lifts one 50000 step: 500000 - 50000 = 450000.
        assertEquals("the long press lifts money", 450000, bank(play).getValue());

        long started = (Long) PreferencesManager.getSavedValue("preferences_game_clock_start_time", 0L);
        PreferencesManager.saveValue("preferences_game_clock_start_time", started - 61000);
        sleepAndIdle(200);
        // 400 ms more of looper time let the lifted money fly back.
        idleFor(400);
        assertEquals("the lifted money flew back", 500000, bank(play).getValue());
        assertFalse("no touch counts after time is up", play._interactionEnabled);
        assertTrue(waitFor(() -> GameManager.CurrentQuestionIndex == 1));
        // Only the 500000 on the right answer carries on as the score.
        assertEquals(500000, GameManager.CurrentScore);

        // The finger is still down, past the next long-press step.
        sleepAndIdle(1000);
        assertNull("no money is lifted any more", play._dragView);
    }

    /** "Bet now" is pressed at its centre on a 360dp-wide screen (WinTest: 320dp). */
    @Test
    @Config(qualifiers = "w360dp")
    public void betNow_rightAnswer_achievementPopUpThenNextQuestion() {
        PreferencesManager.saveValue("preferences_general_first_game", false);
        play = playFromHome();
        Question first = chooseCategory(play);
        betAllOnRightAnswer(play);
        // The whole bank was on the right answer, so the score stays 1000000.
        assertEquals(1000000, GameManager.CurrentScore);
        assertEquals(1, GameManager.CurrentQuestionIndex);
        assertEquals(1000000, bank(play).getValue());

        assertNull("the next question waits for the pop-up", dialog(play, ChooseCategoryDialogFragment.getNameTag()));
        assertEquals("the first right answer in a category unlocks its achievement", 1, closeAchievementPopUps(play));
        // The achievement's id is the category's number, added at the head of the list.
        assertTrue(App.DB().getValue("db_field_achievements").startsWith(first.category() + ","));

        Question second = chooseCategory(play);
        // Question 2 is drawn at difficulty 2, from a category other than the first one.
        assertEquals(2, second.difficulty());
        assertNotEquals(first.category(), second.category());
        assertEquals(1000000, bank(play).getValue());
    }

    /** At the last question only two answers show; the hidden ones don't count as empty. */
    @Test
    public void oneEmptyRule_countsOnlyTheAnswersShown() {
        PreferencesManager.saveValue("preferences_general_first_game", false);
        HomeActivity home = start(HomeActivity.class, null);
        home.findViewById(R.id.playButton).performClick();
        // Index 7 is the eighth and last question.
        GameManager.CurrentQuestionIndex = 7;
        play = start(PlayActivity.class, shadowOf(home).getNextStartedActivity());
        // Difficulty 5 comes with two answers, so C and D are hidden.
        assertEquals(5, chooseCategory(play).difficulty());
        assertEquals(View.GONE, answer(play, 2).getVisibility());
        assertEquals(View.GONE, answer(play, 3).getVisibility());

        tap(play, answer(play, 0));
        tap(play, answer(play, 1));
        tap(play, answer(play, 3));
        assertEquals(50000, answer(play, 0).getValue());
        // B is refused because A holds money and C and D are hidden, which leaves B as the only
        // shown answer that can stay empty.
        assertEquals(0, answer(play, 1).getValue());
        assertEquals("a hidden answer takes no money", 0, answer(play, 3).getValue());
        assertEquals(950000, bank(play).getValue());
    }

    /** Every round of a game draws two questions of two categories not offered just before. */
    @Test
    public void getQuestions_eightRoundsOfNewCategoriesAtRisingDifficulty() {
        // Expected difficulty and number of answers for each of the eight rounds.
        int[] difficulty = {1, 2, 2, 3, 3, 4, 4, 5};
        int[] answers = {4, 4, 4, 4, 3, 3, 3, 2};
        // Ten games cover more than one random draw.
        for (int game = 0; game < 10; game++) {
            GameManager.initGame();
            ArrayList<Integer> previous = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                GameManager.CurrentQuestionIndex = i;
                ArrayList<Question> questions = GameManager.getQuestions();
                assertNotNull("round " + (i + 1), questions);
                assertEquals(answers[i], GameManager.getNumberOfAnswers());
                // Each round draws two questions from two different categories.
                assertNotEquals(questions.get(0).category(), questions.get(1).category());
                for (Question question : questions) {
                    assertEquals(difficulty[i], question.difficulty());
                    // previous holds only the two categories of the round just before, so a
                    // category may come back after one round away.
                    assertFalse(previous.contains(question.category()));
                }
                previous.clear();
                previous.add(questions.get(0).category());
                previous.add(questions.get(1).category());
            }
        }
    }

    @Test
    public void didAnswerQuestion_countsPerCategoryAndFirstOrLastLoss() {
        GameManager.initGame();
        // Category 3 at difficulty 1; the third argument lists excluded ids in the form the DB
        // method takes.
        Question question = App.DB().getQuestionWithCategoryDifficultyAndNotInIds(3, 1, "'0'");
        GameManager.didAnswerQuestion(question, true);
        // One right and one wrong answer give a total of 2 and 1 correct; the wrong one falls at
        // question index 0, so it also counts as a first-question loss.
        GameManager.didAnswerQuestion(question, false);
        assertEquals(2L, PreferencesManager.getSavedValue("preferences_stats_question_total_3", 0L));
        assertEquals(1L, PreferencesManager.getSavedValue("preferences_stats_question_correct_3", 0L));
        assertEquals(1L, PreferencesManager.getSavedValue("preferences_stats_lost_first_question", 0L));

        GameManager.CurrentQuestionIndex = 4;
        // Index 4 is neither the first nor the last question, so only the loss at index 7 adds to
        // the last-question stat.
        GameManager.didAnswerQuestion(question, false);
        GameManager.CurrentQuestionIndex = 7;
        GameManager.didAnswerQuestion(question, false);
        assertEquals(1L, PreferencesManager.getSavedValue("preferences_stats_lost_first_question", 0L));
        assertEquals(1L, PreferencesManager.getSavedValue("preferences_stats_lost_last_question", 0L));
    }

    @Test
    public void achievements_unlockOncePerCategoryOnlyForThatCategory() {
        HomeActivity home = start(HomeActivity.class, null);
        // Category 2 gets one right answer; category 3 has none.
        PreferencesManager.saveValue("preferences_stats_question_correct_2", 1L);
        assertFalse(AchievementsManager.checkAchievementsForQuestionCategory(home, 3));
        assertFalse("no category 7", AchievementsManager.checkAchievementsForQuestionCategory(home, 7));
        // The first check for category 2 unlocks it, writes 2 at the head of the list and shows
        // the pop-up.
        assertTrue(AchievementsManager.checkAchievementsForQuestionCategory(home, 2));
        assertTrue(App.DB().getValue("db_field_achievements").startsWith("2,"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AchievementDialog);
        assertFalse("already unlocked", AchievementsManager.checkAchievementsForQuestionCategory(home, 2));
    }
}
