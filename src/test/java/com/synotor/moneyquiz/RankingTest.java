/*
 * Runs the ranking screen against an in-process GameServer that is started on a local port for
 * each test and reached through a system property. The server is seeded with 25 players, this
 * week's and last week's scores. The tests walk the world, week and podium tabs, loading more
 * rows, opening a player's profile, reopening on the last chosen tab and names with no first
 * letter. Requests complete on background threads, so list checks go through waitFor, which polls
 * while idling the main looper, and row scrolls each row into view first.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synotor.moneyquiz.adapter.PodiumListAdapter;
import com.synotor.moneyquiz.adapter.UserListAdapter;
import com.synotor.moneyquiz.server.GameServer;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.views.list.ExpandListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    /**
     * Each test gets a fresh server: it is created and started in startServer and stopped in
     * stopServer.
     */
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        // The value returned by start(0) is used as the port in the API base URL that the app
        // reads from this property.
        System.setProperty("moneyquiz.server", "http://127.0.0.1:" + server.start(0) + "/wm/api/web");
        // 25 players, Player n with n thousand; more than the server's page of 20.
        long[] ids = new long[26];
        for (int n = 1; n <= 25; n++)
            ids[n] = server.addUser(1000 + n, "Player " + n, "en_US", n * 1000L);
        // The middle argument picks the week: 0 is the current week and 1 the last. Only Players 3
        // and 5 score this week, with 900 above 500.
        server.setWeekScore(ids[3], 0, 900);
        server.setWeekScore(ids[5], 0, 500);
        // Last week's podium.
        server.setWeekScore(ids[1], 1, 300);
        server.setWeekScore(ids[2], 1, 200);
        server.setWeekScore(ids[4], 1, 100);
        PreferencesManager.saveValue(PreferencesManager.PREF_GENERAL_FIRST_RUN, false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void rankingTabsLoadMoreAndPlayerProfile() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rankingButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RankingActivity.class.getName(), intent.getComponent().getClassName());
        RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
        final ListView list = (ListView) ranking.findViewById(R.id.rankingListView);

        // World: the first page of 20 by score, then "load more", then the player's own row.
        waitFor(() -> list.getAdapter() instanceof UserListAdapter);
        // 22 rows: the first page of 20 players, then the load-more row at 20 and the player's own
        // row at 21.
        assertEquals(22, list.getAdapter().getCount());
        assertEquals("Player 25", text(row(list, 0), R.id.userNameTextView));
        assertEquals("25,000", text(row(list, 0), R.id.totalMoneyTextView));
        assertEquals("Player 24", text(row(list, 1), R.id.userNameTextView));
        assertEquals("You", text(row(list, 21), R.id.userNameTextView));
        View more = row(list, 20);
        assertTrue(more instanceof ExpandListItem);
        more.performClick();
        // After loading more there are 26 rows: all 25 players and the own row, with the load-more
        // row gone.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 26);
        assertEquals("Player 1", text(row(list, 24), R.id.userNameTextView));

        // A tap on a row opens that player's profile.
        row(list, 1).performClick();
        Intent profileIntent = shadowOf(ranking).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        idle();
        assertEquals("Player 24", ((TextView) profile.findViewById(R.id.userNameTextView)).getText().toString());
        assertEquals("24,000", ((TextView) profile.findViewById(R.id.userMoneyTextView)).getText().toString());

        // Week: ordered by this week's score.
        ranking.findViewById(R.id.weekRankingButton).performClick();
        waitFor(() -> list.getAdapter() instanceof UserListAdapter);
        assertEquals("Player 3", text(row(list, 0), R.id.userNameTextView));
        assertEquals("900", text(row(list, 0), R.id.totalMoneyTextView));
        assertEquals("Player 5", text(row(list, 1), R.id.userNameTextView));

        // Podium: last week's three.
        ranking.findViewById(R.id.podiumRankingButton).performClick();
        waitFor(() -> list.getAdapter() instanceof PodiumListAdapter);
        // The podium adapter has a single row that holds all three places.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Player 1", text(row(list, 0), R.id.firstPlayerUserNameTextView));
        assertEquals("Player 2", text(row(list, 0), R.id.secondPlayerUserNameTextView));
        assertEquals("Player 4", text(row(list, 0), R.id.thirdPlayerUserNameTextView));
    }

    @Test
    public void rankingReopensOnLastTab() {
        RankingActivity first = Robolectric.buildActivity(RankingActivity.class).setup().get();
        first.findViewById(R.id.weekRankingButton).performClick();
        // The chosen tab is remembered after the activity finishes, and the next instance reads it
        // back.
        first.finish();

        RankingActivity again = Robolectric.buildActivity(RankingActivity.class).setup().get();
        final ListView list = (ListView) again.findViewById(R.id.rankingListView);
        // The tab being shown has its button disabled, so week is the restored tab.
        assertFalse(again.findViewById(R.id.weekRankingButton).isEnabled());
        assertTrue(again.findViewById(R.id.worldRankingButton).isEnabled());
        waitFor(() -> list.getAdapter() instanceof UserListAdapter);
        assertEquals("Player 3", text(row(list, 0), R.id.userNameTextView));
    }

    /** A name that is empty or starts with a space gives no initial, and the rows still show. */
    @Test
    public void namesWithoutAFirstLetterStillShow() {
        // Both extra players outrank everyone on the world list with 90,000 and 80,000. Their
        // last-week scores of 1,000 and 900 also put them first and second on the podium.
        server.setWeekScore(server.addUser(2001, "", "en_US", 90000L), 1, 1000);
        server.setWeekScore(server.addUser(2002, " Ana Lopez", "en_US", 80000L), 1, 900);
        RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
        final ListView list = (ListView) ranking.findViewById(R.id.rankingListView);
        waitFor(() -> list.getAdapter() instanceof UserListAdapter);
        assertEquals("", text(row(list, 0), R.id.userNameTextView));
        assertEquals(" Ana Lopez", text(row(list, 1), R.id.userNameTextView));
        assertEquals("Player 25", text(row(list, 2), R.id.userNameTextView));

        ranking.findViewById(R.id.podiumRankingButton).performClick();
        waitFor(() -> list.getAdapter() instanceof PodiumListAdapter);
        assertEquals(" Ana Lopez", text(row(list, 0), R.id.secondPlayerUserNameTextView));
    }

    /** The list's row at position, scrolled into view. */
    private static View row(ListView list, int position) {
        // setSelection brings the position into the laid-out window. getChildAt counts only
        // visible children, hence the subtraction of the first visible position.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Network requests run on background threads: idle and wait until the state appears. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of 100 ms looper time plus a 50 ms real sleep, giving background
        // requests time to post their results.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails the test when the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
        // One more idle lets the new adapter's rows be laid out before they are read.
        idle();
    }
}
