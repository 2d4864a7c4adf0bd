/*
 * Plays whole games through PlayActivity with PlayTest's helpers, follows each started Intent to
 * WonActivity and HomeActivity, and checks GameManager's end-of-game bookkeeping directly. Each
 * game starts with a 1,000,000 bank. The first test keeps 950,000 of it on top of a 2,000,000
 * total, and the last test ends two wins and then a loss. Stats are read through
 * PreferencesManager, and the total, weekly and unsent scores through App.DB().
 */
package com.synotor.moneyquiz;

import static com.synotor.moneyquiz.PlayTest.answer;
import static com.synotor.moneyquiz.PlayTest.bank;
import static com.synotor.moneyquiz.PlayTest.betAllOnRightAnswer;
import static com.synotor.moneyquiz.PlayTest.chooseCategory;
import static com.synotor.moneyquiz.PlayTest.closeAchievementPopUps;
import static com.synotor.moneyquiz.PlayTest.popUp;
import static com.synotor.moneyquiz.PlayTest.rightAnswer;
import static com.synotor.moneyquiz.PlayTest.start;
import static com.synotor.moneyquiz.PlayTest.tap;
import static com.synotor.moneyquiz.PlayTest.wrongAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

/**
 * Eight right answers end on the won screen, and the money kept is added to the total.
 * "Bet now" is pressed at its centre with text measured as on a phone, on a 320dp-wide screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WinTest {

    @Before
    public void setUp() {
        PlayTest.prepare();
        // Saved after PlayTest.prepare(), so it is in place before any screen is started.
        PreferencesManager.saveValue("preferences_general_first_game", false);
    }

    @After
    public void tearDown() {
        PlayTest.endScreens();
    }

    private static long stat(String key) {
        // getSavedValue returns the default's type, so a Long default gives a Long to unbox.
        return (Long) PreferencesManager.getSavedValue(key, 0L);
    }

    @Test
    public void eightRightAnswers_wonScreen_moneyAddedToTheTotal() {
        App.DB().insertValue("2000000", "db_field_score");
        PlayActivity play = PlayTest.playFromHome();

        // Question 1: 50,000 on a wrong answer is lost, the rest carries on.
        chooseCategory(play);
        // The wrong answer gets 50,000 of the 1,000,000 bank, and betting the rest on the right
        // answer leaves 1,000,000 − 50,000 = 950,000.
        tap(play, wrongAnswer(play, 0));
        betAllOnRightAnswer(play);
        assertEquals(950000, GameManager.CurrentScore);
        for (int question = 2; question <= 8; question++) {
            closeAchievementPopUps(play);
            chooseCategory(play);
            // Every later question keeps the 950,000 bank, since all of it goes on the right
            // answer.
            assertEquals(950000, bank(play).getValue());
            betAllOnRightAnswer(play);
        }

        Intent won = shadowOf(play).getNextStartedActivity();
        assertEquals(WonActivity.class.getName(), won.getComponent().getClassName());
        assertTrue(play.isFinishing());
        // 2,000,000 saved before the game plus the 950,000 kept gives 2,950,000.
        assertEquals("2950000", GameManager.getUserTotalScore(false));
        // The weekly score key ends with the current WEEK_OF_YEAR number.
        assertEquals("and to this week's", "950000", App.DB().getValue("db_field_score_week" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)));
        assertEquals(1, stat("preferences_stats_games_won"));
        assertEquals(1, stat("preferences_stats_games_total"));
        assertEquals(0, stat("preferences_stats_games_perfect"));
        assertEquals("a won game costs no life", 5, LifeManager.getLives());

        WonActivity wonActivity = start(WonActivity.class, won);
        assertEquals(Utils.normalizeScoreForDisplay("950000"), ((TextView) wonActivity.findViewById(R.id.wonAmountTextView)).getText().toString());
        assertNotNull("the won game's achievement pops up", popUp());
        // A space is put in front so that achievement 7 matches as " 7," even when it is the first
        // entry, and an id such as 17 cannot match.
        assertTrue((" " + App.DB().getValue("db_field_achievements")).contains(" 7,"));

        wonActivity.findViewById(R.id.homeButton).performClick();
        assertTrue(wonActivity.isFinishing());
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals(Utils.normalizeScoreForDisplay("2950000"), ((TextView) home.findViewById(R.id.totalMoneyTextView)).getText().toString());
    }

    @Test
    public void wonScreen_playAgainStartsANewGame() {
        // Index 8 sets up the state at the end of a game; play again is expected to reset it to 0
        // and the bank to 1,000,000.
        GameManager.CurrentQuestionIndex = 8;
        WonActivity wonActivity = start(WonActivity.class, null);
        wonActivity.findViewById(R.id.playAgainButton).performClick();
        assertEquals(PlayActivity.class.getName(), shadowOf(wonActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wonActivity.isFinishing());
        assertEquals(0, GameManager.CurrentQuestionIndex);
        assertEquals(1000000, GameManager.CurrentScore);
    }

    @Test
    public void endGame_aWinAddsTheBank_perfectOnlyWithAllOfIt_aLossTakesALifeAndNoMoney() {
        GameManager.initGame();
        // The stats below count both two-argument calls as wins. The first keeps the full
        // 1,000,000 and is the one perfect game; the second keeps 400,000. The total is therefore
        // 1,400,000, all of it still unsent.
        GameManager.endGame(false, true);
        GameManager.initGame();
        GameManager.CurrentScore = 400000;
        GameManager.endGame(false, true);
        assertEquals("1400000", GameManager.getUserTotalScore(false));
        assertEquals("1400000", App.DB().getValue("db_field_score_temp"));
        assertEquals(2, stat("preferences_stats_games_won"));
        assertEquals(1, stat("preferences_stats_games_perfect"));
        // A finished game leaves the started marker at 0; the -1 default would show if nothing had
        // been written.
        assertEquals(0L, PreferencesManager.getSavedValue(GameManager.PREFERENCES_GAME_STARTED, -1L));

        GameManager.initGame();
        // A loss adds nothing to the total, counts a third game but no win, and takes one of the
        // five lives.
        GameManager.endGame(false);
        assertEquals("1400000", GameManager.getUserTotalScore(false));
        assertEquals(3, stat("preferences_stats_games_total"));
        assertEquals(2, stat("preferences_stats_games_won"));
        assertEquals(4, LifeManager.getLives());
    }
}
