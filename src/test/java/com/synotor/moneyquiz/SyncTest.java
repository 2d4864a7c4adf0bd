/*
 * Runs a local GameServer for each test, points the app at it through the moneyquiz.server system
 * property, and checks both what a won game sends and what stays local. A login is imitated by
 * writing the user fields straight into App.DB(). LoginTest.await then waits for the sync's local
 * effect before the server's copy is read.
 */
package com.synotor.moneyquiz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.server.GameServer;
import com.synotor.moneyquiz.tasks.SyncTask;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.PreferencesManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Scores, stats and achievements go to the game server after a won game. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final long FB_ID = 100000000000042L;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        // Port 0 lets the server pick a free port, which start() returns for the URL.
        System.setProperty("moneyquiz.server", "http://127.0.0.1:" + server.start(0) + "/wm/api/web");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The user fields a login leaves behind. */
    private static void storeUser(long id) {
        App.DB().insertValues(new String[] { "db_field_user_id", "db_field_facebook_id", "db_field_username", "db_field_user_email" },
                new String[] { "" + id, "" + FB_ID, "Ana Stand", "ana@example.com" });
    }

    @Test
    public void aWonGameIsSyncedToTheServerFromTheWonScreen() throws Exception {
        // The server copy starts at 200000, and the game's 350000 makes the 550000 expected both
        // on the server and locally.
        final long id = server.addUser(FB_ID, "Ana Stand", "en_US", 200000);
        storeUser(id);
        App.DB().insertValue("13,1700000000", "db_field_achievements");
        GameManager.initGame();
        GameManager.CurrentScore = 350000;
        GameManager.endGame(true);

        Robolectric.buildActivity(WonActivity.class).setup();
        // The unsent-score field reading "0" marks the sync as done; the second test shows that a
        // failed sync keeps the amount there instead.
        LoginTest.await(() -> "0".equals(App.DB().getValue("db_field_score_temp")));

        JSONObject user = server.getUser(id);
        assertEquals(550000, user.getLong("Score"));
        assertEquals(1, user.getJSONObject("Stats").getLong("GamesWon"));
        assertTrue(user.getJSONArray("Achievements").toString().contains("\"idAchievement\":13,"));
        assertEquals("550000", App.DB().getValue("db_field_score"));
        // After sending, the online win counter is back to 0, while the all-time local count stays
        // 1.
        assertEquals(0L, PreferencesManager.getSavedValue("preferences_stats_games_won_online", 0L));
        assertEquals(1L, PreferencesManager.getSavedValue("preferences_stats_games_won", 0L));
    }

    @Test
    public void aSyncThatTheServerRefusesOrThatHasNoUserKeepsTheUnsentScore() throws Exception {
        App.DB().updateCurrentScore(40000, false);

        // With no user id stored, doTask returns false before anything is sent.
        assertFalse(SyncTask.doTask()); // not logged in: nothing to send
        storeUser(999); // an id the server does not know
        assertFalse(SyncTask.doTask());

        assertEquals("40000", App.DB().getValue("db_field_score_temp"));
        assertEquals("999", App.DB().getValue("db_field_user_id"));
        // findUser gives 0 because no server user was ever added for FB_ID, so the refused sync
        // created none.
        assertEquals(0, server.findUser(FB_ID));
    }
}
