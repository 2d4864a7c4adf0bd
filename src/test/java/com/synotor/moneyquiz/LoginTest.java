/*
 * Drives a login and a logout from Home's settings row against a local GameServer that each test
 * starts on a free port, with the Facebook identity supplied through system properties. The first
 * test checks that what the app stores comes from the server's reply, that the login achievement
 * pops up, and that logout clears the ids but keeps the score. The second test stops the server
 * first and checks that nothing is stored and the Facebook session ends. Both tests wait through
 * await, because the network replies arrive on other threads.
 */
package com.synotor.moneyquiz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.fragments.dialogs.AchievementDialog;
import com.synotor.moneyquiz.server.GameServer;
import com.synotor.moneyquiz.utils.FacebookManager;
import com.synotor.moneyquiz.utils.PreferencesManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Log in through the settings row (Facebook stand-in, then the game server) and out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Handed to the app through facebook.stub.id and expected back in db_field_facebook_id after
     * the login.
     */
    private static final long FB_ID = 100000000000042L;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        // start(0) lets the server pick a free port, and the app reads the address from
        // moneyquiz.server, so this must be set before Home is built.
        System.setProperty("moneyquiz.server", "http://127.0.0.1:" + server.start(0) + "/wm/api/web");
        System.setProperty("facebook.stub.id", "" + FB_ID);
        System.setProperty("facebook.stub.name", "Ana Stand");
        // Each test begins with no Facebook access token left over from an earlier test.
        LoginManager.getInstance().logOut();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginStoresTheServersUserShowsTheAchievementAndLogoutClearsIt() throws Exception {
        // The server already knows this user with 700000 under an older name, so after the 50000
        // won offline is added the expected stored score is 700000 + 50000 = 750000.
        long id = server.addUser(FB_ID, "Old Name", "pt_PT", 700000);
        App.DB().updateCurrentScore(50000, false); // won while logged out, not yet sent
        HomeActivity home = home();

        home.findViewById(R.id.loginContainerLinearLayout).performClick();
        // The achievement dialog is the last step of a login, so once it shows, the server reply
        // has already been stored.
        await(() -> ShadowDialog.getLatestDialog() instanceof AchievementDialog);

        // The stand-in identity reached the server, and its reply is what the app stored.
        JSONObject user = server.getUser(id);
        assertEquals("Ana Stand", user.getString("Name"));
        assertEquals(750000, user.getLong("Score"));
        assertEquals("the manifest's version", "1.0", server.getVersion(id));
        assertEquals("" + id, App.DB().getValue("db_field_user_id"));
        assertEquals("" + FB_ID, App.DB().getValue("db_field_facebook_id"));
        assertEquals("Ana Stand", App.DB().getValue("db_field_username"));
        assertEquals("750000", App.DB().getValue("db_field_score"));
        // The unsent temporary score returns to 0 once it has been added to the server's total.
        assertEquals("0", App.DB().getValue("db_field_score_temp"));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(App.getLocalizedString(R.string.achievementLoginName), ((TextView) popup.findViewById(R.id.achievementNamePopupTextView)).getText().toString());
        // The login achievement, 13, is expected at the head of the comma-separated list.
        assertTrue(App.DB().getValue("db_field_achievements").startsWith("13,"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.logOutContainerLinearLayout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.loginContainerLinearLayout).getVisibility());

        home.findViewById(R.id.logOutContainerLinearLayout).performClick();
        // Runs the logout's queued main-thread work before the checks.
        shadowOf(getMainLooper()).idle();

        assertEquals("", App.DB().getValue("db_field_user_id"));
        assertEquals("", App.DB().getValue("db_field_facebook_id"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("750000", App.DB().getValue("db_field_score")); // the money stays
        assertEquals(View.VISIBLE, home.findViewById(R.id.loginContainerLinearLayout).getVisibility());
    }

    @Test
    public void aLoginTheServerDoesNotAnswerStoresNothingAndEndsTheFacebookSession() throws Exception {
        server.stop();
        HomeActivity home = home();

        home.findViewById(R.id.loginContainerLinearLayout).performClick();
        // The saved session-state value leaves 0 once the Facebook session changes, which marks
        // the failed attempt as over.
        await(() -> (Long) PreferencesManager.getSavedValue(FacebookManager.FB_EVENT_SESSION_STATE_CHANGED, 0L) != 0L);

        assertEquals("", App.DB().getValue("db_field_user_id"));
        assertFalse(FacebookManager.hasSession());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AchievementDialog);
        assertEquals(View.VISIBLE, home.findViewById(R.id.loginContainerLinearLayout).getVisibility());
        server.start(0); // so tearDown can stop it
    }

    /** Home with its settings panel, which is added once the window has focus. */
    static HomeActivity home() {
        // windowFocusChanged(true) is needed because the login row only exists once the settings
        // panel has been added.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(getMainLooper()).idle();
        return home;
    }

    /** Network calls run on background threads: idle the main looper until cond holds, at most 10 s. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s bound, and each round idles the looper so that
        // callbacks posted from background threads run.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle runs anything posted during the last sleep, so the assertion sees it.
        shadowOf(getMainLooper()).idle();
        assertTrue(cond.getAsBoolean());
    }
}
