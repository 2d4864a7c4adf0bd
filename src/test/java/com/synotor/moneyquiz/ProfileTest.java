/*
 * Exercises the profile screen from a seeded store of score, achievement ids and per-category
 * answer counts. It opens the profile from Home, then checks the level readout, the level-up and
 * achievement pop-ups shown one after the other, the per-category stat tiles and pie chart, and
 * the achievement tiles. The last two tests call the level calculation and the stat percentage
 * code directly, with no activity. The helpers idle the paused main looper for set times, so that
 * posted work, pop-ups and animations complete before anything is read.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.fragments.dialogs.AchievementDialog;
import com.synotor.moneyquiz.fragments.dialogs.LevelUpDialog;
import com.synotor.moneyquiz.objects.Stat;
import com.synotor.moneyquiz.objects.Stats;
import com.synotor.moneyquiz.objects.User;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.views.list.AchievementListItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Native graphics makes the pie chart draw real pixels, and the bitmap colour check below relies
 * on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    @Test
    public void profileShowsLevelUpStatsChartsAndAchievements() {
        // With first run marked done, the first-run language picker does not cover Home.
        PreferencesManager.saveValue(PreferencesManager.PREF_GENERAL_FIRST_RUN, false);
        App.DB().insertValue("100000", "db_field_score");
        // Score and achievements are stored as strings, the achievements as a comma-separated id
        // list; the test later expects id 7 among the tiles.
        App.DB().insertValue("7,1500", "db_field_achievements");
        // Seven right out of nine in the category keyed 1, which the test expects to be geography:
        // 7/9 is 77.8, shown as 78 % and enough to unlock the geography achievement.
        PreferencesManager.saveValue("preferences_stats_question_correct_1", 7L);
        PreferencesManager.saveValue("preferences_stats_question_total_1", 9L);

        // setup() runs create, start and resume. The click only records the started intent, so the
        // test builds ProfileActivity from that intent itself.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.profileContainerLinearLayout).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Running 100 ms of posted work lets the profile compute the level and show its first
        // pop-up.
        idle(100);

        // 100,000 points and no games: level 2 (72,000) on the way to 3 (156,000), a third of the
        // way, squeezed between the 40 dp labels of the 160 dp bar: 0.25 + 0.5 / 3.
        assertEquals("100,000", text(profile, R.id.userMoneyTextView));
        assertEquals("2", text(profile, R.id.userCurrentLevelTextView));
        assertEquals("3", text(profile, R.id.userNextLevelTextView));
        // 28,000 of the 84,000 points between levels 2 and 3 is one third, so 0.25 + 0.1667 =
        // 0.4167 of the bar. The expected 41 shows the fraction is dropped, not rounded.
        assertEquals(41, ((ProgressBar) profile.findViewById(R.id.currentLevelProgressBar)).getProgress());

        // The rise to level 2 is stored and shown first, then the geography achievement that the
        // seven right answers unlock.
        Dialog levelUp = ShadowDialog.getLatestDialog();
        assertTrue(levelUp instanceof LevelUpDialog);
        assertEquals("2", text(levelUp, R.id.levelNumberTextView));
        // The new level is persisted as soon as the level-up pop-up is shown.
        assertEquals(2, PreferencesManager.getCurrentLevel());
        close(levelUp);
        Dialog unlocked = ShadowDialog.getLatestDialog();
        assertTrue(unlocked instanceof AchievementDialog);
        assertEquals("Achievement unlocked!", text(unlocked, R.id.achievementPopupTitleTextView));
        assertEquals("Globetrotter", text(unlocked, R.id.achievementNamePopupTextView));
        close(unlocked);
        assertTrue(!unlocked.isShowing());

        // One stat tile per category; the geography chart draws 7/9 in blue and the rest in grey.
        GridView stats = (GridView) profile.findViewById(R.id.userStatisticsGridView);
        // The grid gets one tile per database category, whether or not the category has answers.
        assertEquals(App.DB().getCategories().size(), stats.getAdapter().getCount());
        // Child 0 is the geography tile, the one seeded with 7 of 9.
        PieChart chart = (PieChart) stats.getChildAt(0).findViewById(R.id.categoryQuestionsChart);
        assertEquals("78 %", text(stats.getChildAt(0), R.id.correctQuestionsPercentageTextView));
        // The chart animation is given 1.6 s to finish, so that the full slices are in place when
        // it is drawn into the bitmap.
        idle(1600);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Every pixel colour is gathered, and only the presence of blue and grey is asserted, not
        // the size of each slice.
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                colours.add(bitmap.getPixel(x, y));
        assertTrue(colours.contains(profile.getResources().getColor(R.color.mainBlue)));
        assertTrue(colours.contains(profile.getResources().getColor(R.color.lightGray)));

        // One tile per unlocked achievement, now also the new one; a tap opens its pop-up.
        GridView achievements = (GridView) profile.findViewById(R.id.userAchievementsGridView);
        // Two tiles: the stored achievement with id 7 and the Globetrotter one unlocked above.
        assertEquals(2, achievements.getAdapter().getCount());
        AchievementListItem tile = (AchievementListItem) achievements.getChildAt(1);
        assertEquals(7, tile.getAchievement().Id);
        // Tapping a tile opens that achievement's pop-up, which is named Winner for id 7.
        tile.performClick();
        idle(100);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof AchievementDialog && shown.isShowing());
        assertEquals("Winner", text(shown, R.id.achievementNamePopupTextView));
    }

    @Test
    public void levelFollowsScoreAndGames() {
        // LevelProgressContainer is an inner class, so each instance needs an enclosing User, and
        // a fresh one is made for every case.
        User.LevelProgressContainer level = new User().new LevelProgressContainer();
        level.calculate(0, 0);
        assertEquals(1, level.currentLevel);
        assertEquals(2, level.nextLevel);
        assertEquals(72000, level.nextLevelScore);
        assertEquals(0, level.previousLevelScore);

        // Each game counts 10,000: 5,000 + 3 games is 35,000, still level 1; 72,000 exactly is 2.
        level = new User().new LevelProgressContainer();
        level.calculate(5000, 3);
        assertEquals(1, level.currentLevel);
        assertEquals(35000, level.currentScore);
        level = new User().new LevelProgressContainer();
        // 42,000 + 3 × 10,000 = 72,000, exactly the level-2 threshold, so reaching a threshold
        // counts as being on that level.
        level.calculate(42000, 3);
        assertEquals(2, level.currentLevel);
        assertEquals(72000, level.previousLevelScore);
        assertEquals(156000, level.nextLevelScore);

        // Beyond the level-200 threshold nothing is set.
        level = new User().new LevelProgressContainer();
        // The fields stay at their default 0 when the score is past every threshold.
        level.calculate(Long.MAX_VALUE / 2, 0);
        assertEquals(0, level.currentLevel);
        assertEquals(0, level.nextLevelScore);
    }

    @Test
    public void statsPercentagesAndServerStats() throws Exception {
        // 7/9 gives 78 %, and 0 of 0 gives 0 % rather than a division error.
        assertEquals("78 %", new Stat(R.string.categoryGeography, R.string.totalQuestionsAnsweredNumber, 7, 9).getPercentage());
        assertEquals("0 %", new Stat(R.string.categoryGeography, R.string.totalQuestionsAnsweredNumber, 0, 0).getPercentage());

        // Missing keys read 0, every category gets a tile, the podium counts only from an object.
        Stats stats = Stats.initWithJSON(new JSONObject("{\"GamesTotal\":4,\"QuestionsTotal\":{\"2\":10},"
                + "\"QuestionsCorrect\":{\"2\":5},\"Podium\":{\"1\":2,\"3\":1}}"), App.DB().getCategories());
        // GamesTotal is read from the JSON, and GamesWon, which is absent, reads 0.
        assertEquals(4, stats.GamesTotal);
        assertEquals(0, stats.GamesWon);
        assertEquals(App.DB().getCategories().size(), stats.getStatsArray().size());
        // Index 1 holds category key "2": 5 of 10 is 50 %. Index 0 has no entries and reads 0 %.
        assertEquals("50 %", stats.getStatsArray().get(1).getPercentage());
        assertEquals("0 %", stats.getStatsArray().get(0).getPercentage());
        // Podium keys "1" and "3" fill first and third place; the missing "2" leaves second place
        // at 0.
        assertEquals(2, stats.PodiumFirstPlace);
        assertEquals(0, stats.PodiumSecondPlace);
        assertEquals(1, stats.PodiumThirdPlace);
        // A podium given as an array instead of an object leaves every place at 0.
        stats = Stats.initWithJSON(new JSONObject("{\"Podium\":[]}"), App.DB().getCategories());
        assertEquals(0, stats.PodiumFirstPlace);
    }

    /**
     * Taps the dialog's content root, which these tests expect to dismiss it. It then runs a
     * second of looper time so the dismissal and any dialog queued behind it complete.
     */
    private static void close(Dialog dialog) {
        dialog.findViewById(android.R.id.content).performClick();
        idle(1000);
    }

    /**
     * Advances the paused main looper clock by millis and runs every task that falls due in that
     * time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Three overloads, because View, Activity and Dialog each declare their own findViewById and
     * share no common type for it.
     */
    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
