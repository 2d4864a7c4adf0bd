/*
 * Covers two Robolectric scenarios. In the first, a worker thread's uncaught exception is routed
 * by the crash library to CrashActivity, whose restart button opens LaunchScreenActivity. In the
 * second, a game running in PlayActivity is settled from stored preferences once a screen-off
 * broadcast comes before a resume. setUp marks the first run done and mutes sound and music before
 * each test. withProcessKept turns the library's process exit into an exception, so assertions can
 * follow it.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.provider.CaocInitProvider;

/**
 * An uncaught exception opens the crash screen (CustomActivityOnCrash, installed by its
 * init provider and configured in App.onCreate), and a game cut off by the app closing is counted
 * as lost on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /**
     * Works like Runnable but may throw checked exceptions, such as InterruptedException from
     * join.
     */
    interface Step {
        void run() throws Exception;
    }

    @Before
    public void setUp() {
        // Saved before any activity is built, so the app starts as it would after an earlier run.
        PreferencesManager.saveValue("preferences_general_first_run", false);
        PreferencesManager.setSoundSettings(false);
        PreferencesManager.setMusicSettings(false);
    }

    /** CustomActivityOnCrash ends the process with System.exit; here that only stops the step. */
    private static void withProcessKept(Step step) throws Exception {
        // Kept so it can be put back in finally, whatever the step does.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, so only exit is blocked while this manager is installed.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit before the JVM halts, and the exception unwinds
                // the code that asked to exit.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Any exception other than SecurityException passes through and fails the test.
            step.run();
        } catch (SecurityException exit) {
            // the process would end here
        } finally {
            // Restored in finally, so later tests run with normal exit handling.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void uncaughtException_opensCrashScreen_restartGoesToLaunchScreen() throws Exception {
        // Android creates the manifest's providers at process start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(CaocInitProvider.class, "com.synotor.moneyquiz.customactivityoncrashinitprovider");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // An exception on a separate thread reaches the default uncaught-exception handler that
        // the library installed, not the test thread.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        withProcessKept(() -> {
            worker.start();
            // join waits until the handler has run, so the started intent is already recorded when
            // it is read below.
            worker.join();
        });
        Application app = RuntimeEnvironment.getApplication();
        // The crash screen is started from the application, so the intent is read from the
        // application's shadow rather than from home's.
        Intent crashIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crashIntent.getComponent().getClassName());
        // The stack trace travels in the intent extras, so the exception's message must appear in
        // it.
        assertTrue(CustomActivityOnCrash.getStackTraceFromIntent(crashIntent).contains("boom"));
        assertTrue("the crashed screen is closed", home.isFinishing());

        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, crashIntent).setup().get();
        // Compares against the localized resource, so the check holds in any configured language.
        assertEquals(App.getLocalizedString(R.string.crashMessage), ((TextView) crash.findViewById(R.id.crashMessageTextView)).getText().toString());
        // Restart also tries to end the process, so the click is wrapped too; its intent is then
        // read from the crash activity's shadow.
        withProcessKept(() -> crash.findViewById(R.id.restartButton).performClick());
        Intent restart = shadowOf(crash).getNextStartedActivity();
        assertEquals(LaunchScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(crash.isFinishing());
    }

    @Test
    public void gameCutOffByScreenOff_countsAsLostOnNextStart() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.playButton).performClick();
        // PlayActivity is built from the Intent that Home started, as real navigation would pass
        // it.
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Going to the background and back is no lost game.
        play.pause().stop().restart().resume();
        // 0 is the default when nothing is stored, so a value above 0 shows the game's start time
        // is still saved.
        assertTrue((Long) PreferencesManager.getSavedValue(GameManager.PREFERENCES_GAME_STARTED, 0L) > 0);
        assertEquals(0L, PreferencesManager.getSavedValue("preferences_stats_games_total", 0L));
        // Still 5, the full count, so backgrounding took no life.
        assertEquals(5, LifeManager.getLives());

        // The screen going off counts as closing the app: the next start ends the game as lost.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered on the main looper; idling lets the app's receiver record the
        // close before the resume.
        shadowOf(Looper.getMainLooper()).idle();
        // The same pause-stop-restart-resume sequence as above now ends the game, because a
        // screen-off was recorded.
        play.pause().stop().restart().resume();
        assertEquals(0L, PreferencesManager.getSavedValue(GameManager.PREFERENCES_GAME_STARTED, 0L));
        // Counted exactly once, from 0 to 1, although the activity has now resumed twice.
        assertEquals(1L, PreferencesManager.getSavedValue("preferences_stats_games_total", 0L));
        // One life for the lost game and, as it started less than 10 minutes ago, one more.
        assertEquals(3, LifeManager.getLives());
    }
}
