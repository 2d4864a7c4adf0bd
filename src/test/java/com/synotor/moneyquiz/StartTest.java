/*
 * Drives LaunchScreenActivity through its timed hand-off to Home and checks that the language
 * picker shows on the first Home start, that closing it ends the first run, and that back on the
 * splash cancels the hand-off. picker finds the picker fragment by its tag and is null whenever it
 * is not added.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;

import com.synotor.moneyquiz.fragments.dialogs.LanguageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The launch screen leads to Home, and the language picker shows on the very first run only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static DialogFragment picker(Activity activity) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(LanguageDialogFragment.getNameTag());
    }

    @Test
    public void launchScreenOpensHomeAndFirstRunShowsLanguagePicker() {
        LaunchScreenActivity launch = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The splash itself never shows the picker, and Home waits for the splash time.
        assertNull(picker(launch));
        // Before LAUNCH_SCREEN_DURATION has passed, no activity has been started.
        assertNull(shadowOf(launch).getNextStartedActivity());

        // Advancing by exactly LAUNCH_SCREEN_DURATION is enough for the splash to start Home and
        // finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LaunchScreenActivity.LAUNCH_SCREEN_DURATION));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = picker(home);
        assertNotNull(picker);
        assertTrue(picker.getDialog().isShowing());
        assertNotNull(picker.getDialog().findViewById(R.id.languageDEImageButton));

        // Closing the picker keeps the language; the next start shows no picker.
        picker.getDialog().findViewById(R.id.closeImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(picker(home));

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(picker(again));
    }

    @Test
    public void backOnTheSplashOpensNoHome() {
        ActivityController<LaunchScreenActivity> controller = Robolectric.buildActivity(LaunchScreenActivity.class).setup();
        // Back before the delay ends finishes the splash, and the delayed start of Home never
        // fires, even after the full duration.
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LaunchScreenActivity.LAUNCH_SCREEN_DURATION));
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
