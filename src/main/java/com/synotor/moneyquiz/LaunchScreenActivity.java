/*
 * A Handler posts one delayed Runnable from onCreate. After LAUNCH_SCREEN_DURATION it starts
 * HomeActivity and finishes, so Back from Home leaves the app instead of returning to the splash.
 */
package com.synotor.moneyquiz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.synotor.moneyquiz.classes.SuperActivity;

/**
 * The launcher: shows the splash layout for a moment, then opens HomeActivity and closes itself.
 */
public class LaunchScreenActivity extends SuperActivity {

    /**
     * How long the splash stays on screen, in milliseconds.
     */
    public static final long LAUNCH_SCREEN_DURATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Left with Back while the splash was showing: Home is not opened.
                if (isFinishing())
                    return;
                startActivity(new Intent(LaunchScreenActivity.this, HomeActivity.class));
                // Set between the start and the finish, as on WonActivity's play-again path, to
                // mark that this screen is closing because another one opens.
                willStartActivity = true;
                finish();
            }
        }, LAUNCH_SCREEN_DURATION);
    }
}
