/*
 * Serves as a smoke run rather than an assertion test. It starts a local server and routes the app
 * to it through a system property. It then advances the main looper until the launch screen starts
 * its successor, and dumps every visible, non-empty text of the opened screen to standard output.
 * Nothing is asserted, so a missing next activity shows up as a NullPointerException on next.
 */
package com.synotor.moneyquiz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotor.moneyquiz.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: runs the program under Robolectric, the host that stands for a phone here.
 * Starts the game-server stand-in on a loopback port, points the app at it, builds the launcher
 * activity, follows it to Home and prints what Home shows.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer();
        // The return value of start is used as the port, so the URL follows whatever port the
        // server bound when given 0.
        System.setProperty("moneyquiz.server", "http://127.0.0.1:" + server.start(0) + "/wm/api/web");
        try {
            // setup() drives create, start, resume and visible, so the launch screen's delayed
            // step is already posted when the clock moves.
            LaunchScreenActivity launch = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
            // Advances the paused main looper by exactly LAUNCH_SCREEN_DURATION; with less time,
            // getNextStartedActivity would still be null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LaunchScreenActivity.LAUNCH_SCREEN_DURATION));
            Intent next = shadowOf(launch).getNextStartedActivity();
            System.out.println("Launch screen opened: " + next.getComponent().getShortClassName());

            // Built from the launch screen's own Intent, so any extras it set reach Home.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            // Runs the work Home posted during setup, so the printed texts are the settled ones.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Home shows:");
            print(home.getWindow().getDecorView());
        } finally {
            // Stopped in finally, so the port is released even when an activity fails to start.
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all of its children, even if they
        // are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
