/*
 * Serves a small question database from a local GameServer and follows the update check through
 * HomeActivity and ProfileActivity. Dialogs are read with ShadowAlertDialog and their buttons
 * pressed, and LoginTest.await waits for each expected message. The app already has version 164,
 * so a file offered as 165 counts as newer, and after an update GameManager.initGame() must draw
 * only from the downloaded file's two questions. Update.isCheckingUpdate and
 * App.firstRunSinceClose are static fields that setUp resets, so each test starts as a fresh
 * launch with no check running.
 */
package com.synotor.moneyquiz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.objects.Question;
import com.synotor.moneyquiz.server.GameServer;
import com.synotor.moneyquiz.tasks.Update;
import com.synotor.moneyquiz.utils.GameManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

/** The question-database update, from the settings row and every 5 days from Home. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * 5 × 24 × 3600 × 1000 = 432,000,000 ms, the gap between scheduled checks.
     */
    private static final long FIVE_DAYS = 5L * 24 * 3600 * 1000;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        System.setProperty("moneyquiz.server", "http://127.0.0.1:" + server.start(0) + "/wm/api/web");
        Update.isCheckingUpdate = false;
        App.firstRunSinceClose = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A question file like the bundled one, with two easy questions of its own. */
    private static File questionFile() throws Exception {
        File file = File.createTempFile("questions", ".sqlite");
        // Only the unique path is kept: deleting the empty file lets openOrCreateDatabase create a
        // new database there.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The table the questions are read from; Imagem and the two counters have defaults, so the
        // inserts can leave them out.
        db.execSQL("CREATE TABLE pergunta (idPergunta INTEGER PRIMARY KEY, Pergunta TEXT NOT NULL, Resposta_correta TEXT NOT NULL, Resposta_errada_1 TEXT NOT NULL, Resposta_errada_2 TEXT NOT NULL, Resposta_errada_3 TEXT NOT NULL, idDificuldade INTEGER NOT NULL, idCategoria INTEGER NOT NULL, Imagem TEXT NOT NULL DEFAULT '', numeroApareceu INTEGER NOT NULL DEFAULT 0, numeroCerto INTEGER NOT NULL DEFAULT 0)");
        // One question of difficulty 1 in each of categories 1 and 2, so a new game finds exactly
        // two questions, each starting with "Downloaded question".
        for (int category = 1; category <= 2; category++) {
            db.execSQL("INSERT INTO pergunta (Pergunta, Resposta_correta, Resposta_errada_1, Resposta_errada_2, Resposta_errada_3, idDificuldade, idCategoria) VALUES (?, 'Yes', 'No', 'Maybe', 'Never', 1, ?)",
                    new Object[] { "Downloaded question " + category + "?", category });
        }
        db.close();
        return file;
    }

    private static HomeActivity home() {
        // Focus is reported after setup() and the looper is drained, so work posted by the
        // start-up callbacks has run before the test goes on.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(getMainLooper()).idle();
        return home;
    }

    private static boolean alertSays(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must be showing. Concatenating with "" turns the CharSequence message,
        // or a null one, into a String for the comparison.
        return dialog != null && dialog.isShowing()
                && App.getMyString(message).equals("" + shadowOf(dialog).getMessage());
    }

    @Test
    public void theSettingsRowDownloadsANewerQuestionFileAndTheNextGameDrawsFromIt() throws Exception {
        server.putDatabase("en", 165, questionFile());
        HomeActivity home = home();

        home.findViewById(R.id.updateQuestionsContainerLinearLayout).performClick();
        LoginTest.await(() -> alertSays(R.string.updateAvailable));
        // The first positive button accepts the download, and the second closes the success
        // dialog. After that, Home is expected to finish and start itself again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.await(() -> alertSays(R.string.successfullyUpdated));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("165", App.DB().getValue("db_field_online_version_en"));
        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        GameManager.initGame();
        ArrayList<Question> questions = GameManager.getQuestions();
        assertEquals(2, questions.size());
        for (Question question : questions) {
            assertTrue(question.questionText(), question.questionText().startsWith("Downloaded question"));
        }
    }

    @Test
    public void aCheckWithNothingNewerSaysSoAndDownloadsNothingAndLeavesLaterChecksFree() throws Exception {
        server.putDatabase("en", 164, questionFile()); // the version the app already has
        HomeActivity home = home();

        home.findViewById(R.id.updateQuestionsContainerLinearLayout).performClick();
        LoginTest.await(() -> alertSays(R.string.alreadyUpdated));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Nothing newer was downloaded, so no online version is recorded and the field reads
        // empty.
        assertEquals("", App.DB().getValue("db_field_online_version_en"));
        GameManager.initGame();
        assertFalse(GameManager.getQuestions().get(0).questionText().startsWith("Downloaded question"));

        // Home stays below; a check from another screen's settings still runs.
        server.putDatabase("en", 165, questionFile());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(getMainLooper()).idle();
        profile.findViewById(R.id.updateQuestionsContainerLinearLayout).performClick();
        LoginTest.await(() -> alertSays(R.string.updateAvailable));
    }

    @Test
    public void homeChecksSilentlyOnlyOnceFiveDaysHavePassed() throws Exception {
        server.putDatabase("en", 165, questionFile());

        home(); // first start: the check is only scheduled
        long next = Long.parseLong(App.DB().getValue("db_field_next_update"));
        // The next check is due five days from now, with 60000 ms of tolerance for the time the
        // start-up took.
        assertEquals(System.currentTimeMillis() + FIVE_DAYS, next, 60000);
        assertFalse(Update.isCheckingUpdate);

        // A due time one second in the past, together with a fresh start, makes the next Home run
        // the check.
        App.DB().insertValue("" + (System.currentTimeMillis() - 1000), "db_field_next_update");
        App.firstRunSinceClose = true; // a new start of the app
        home();
        LoginTest.await(() -> alertSays(R.string.updateAvailable));
        next = Long.parseLong(App.DB().getValue("db_field_next_update"));
        assertEquals(System.currentTimeMillis() + FIVE_DAYS, next, 60000);
    }
}
