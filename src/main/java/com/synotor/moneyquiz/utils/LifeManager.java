/*
 * Keeps the player's lives in preferences and refills them over time. The stored count is capped
 * by a maximum built from a default of five plus extra and bought lives, with push lives added on
 * top and spent first when lives are taken. A java.util.Timer schedules one LifeTimerTask at the
 * saved next-update time, and each run adds a life and schedules the next until the cap is
 * reached; a stored 0 means nothing is scheduled. init replays refills that came due while the app
 * was closed and charges a life for a round that was started but never ended, and infinite lives
 * bypass all of this.
 */
package com.synotor.moneyquiz.utils;

import android.util.Log;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LifeManager {

    public static String PREFERENCES_LIVES = "preferences_current_lives";
    public static String PREFERENCES_EXTRA_LIVES = "preferences_extra_lives";
    public static String PREFERENCES_BOUGHT_LIVES = "preferences_bought_lives";
    public static String PREFERENCES_INFINITE_LIVES = "preferences_infinite_lives";
    public static String PREFERENCES_PUSH_LIVES = "preferences_push_lives";

    private static String PREFERENCES_NEXT_UPDATE = "preferences_lives_next_update";
    private static int DEFAULT_NUMBER_OF_LIVES = 5;
    /**
     * Ten minutes in milliseconds (600 000) between refilled lives.
     */
    private static long TIME_BETWEEN_LIVES = 10 * 60 * 1000;

    private static Timer lifeTimer;
    /**
     * isInited and appWasClosed decide in init whether a call recomputes lives or returns at once;
     * onAppClosed sets appWasClosed.
     */
    private static boolean isInited;
    private static boolean appWasClosed;

    private static class LifeTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.e("TimerTask", "Run");
            // Runs on the Timer's own thread; stopTimer cancels this timer and zeroes the stored
            // time before the life is added, so a fresh timer can be scheduled below.
            stopTimer();

            addLives(1, false);
            Log.e("TimerTask", "Added life");

            // Schedules the next refill ten minutes from now only while lives are still under the
            // cap.
            if (getLivesWithoutPush() < getMaxLivesWithoutPush()) {
                Log.e("TimerTask", "Start Timer");
                startTimer();
            }
        }
    }

    public static int getMaxLives() {
        return getMaxLivesWithoutPush() + getPushLives();
    }

    public static int getLives() {
        return getLivesWithoutPush() + getPushLives();
    }

    public static void init() {
        init(false);
    }

    /**
     * Returns early for infinite lives, for a repeat call after initialisation, and for an
     * after-close call when onAppClosed has not run since; only the remaining cases recompute
     * lives.
     */
    public static synchronized void init(boolean afterAppClosed) {
        if (hasInfiniteLives()) {
            isInited = true;
            appWasClosed = false;
            return;
        }

        if (isInited && !afterAppClosed) {
            isInited = true;
            appWasClosed = false;
            return;
        }

        if (afterAppClosed && !appWasClosed) {
            isInited = true;
            appWasClosed = false;
            return;
        }
        appWasClosed = false;

        int currentLives = getLivesWithoutPush();
        int maxLives = getMaxLivesWithoutPush();
        long gameStartedTime = (Long) PreferencesManager.getSavedValue(GameManager.PREFERENCES_GAME_STARTED, 0L);
        long nextAddLife = 0;

        // A nonzero start time means endGame never ran. If the round began under ten minutes ago a
        // life is taken here; then endGame(false) takes the one-argument overload, which itself
        // removes a life and counts a lost game.
        if (gameStartedTime > 0) {
            if (gameStartedTime + TIME_BETWEEN_LIVES > System.currentTimeMillis()) {
                addLives(-1, false);
            }

            GameManager.endGame(false);
        }

        nextAddLife = getTimeForUpdate(0);

        // Refills that fell due while no timer ran are granted at once. Example: an update due 25
        // minutes ago gives a difference of 35 minutes and amountToAdd 3; the gain is capped at
        // the maximum, and if lives stay below it the next update is nextAddLife plus three
        // intervals, 5 minutes from now.
        if (nextAddLife > 0 && System.currentTimeMillis() > nextAddLife && lifeTimer == null) {
            long difference = System.currentTimeMillis() - (nextAddLife - TIME_BETWEEN_LIVES);
            int amountToAdd = (int) (difference / TIME_BETWEEN_LIVES);
            int newSum = currentLives + amountToAdd;
            if (newSum > maxLives) {
                addLives(maxLives - currentLives, false);
            } else {
                addLives(amountToAdd, false);
            }

            if (newSum >= maxLives) {
                setTimeForUpdate(0);
            } else {
                setTimeForUpdate(nextAddLife + amountToAdd * TIME_BETWEEN_LIVES);
                startTimer(false);
            }
        } else if (currentLives < maxLives && lifeTimer == null) {
            if (gameStartedTime + TIME_BETWEEN_LIVES > System.currentTimeMillis()) {
                setTimeForUpdate(gameStartedTime + TIME_BETWEEN_LIVES);
            } else if (nextAddLife == 0) {
                setTimeForUpdate(System.currentTimeMillis() + TIME_BETWEEN_LIVES);
            } else {
                setTimeForUpdate(nextAddLife);
            }
            startTimer(false);
        }

        isInited = true;
    }

    public static void addLives(int amount) {
        addLives(amount, true);
    }

    /**
     * Negative amounts take one push life first when any exist, whatever the amount; otherwise the
     * total is clamped to 0..getMaxLives(), so 3 lives plus 4 with a cap of 5 stores 5. A result
     * below zero is stored as 0 and reported as an analytics error.
     */
    public static void addLives(int amount, boolean startTimer) {
        if (hasInfiniteLives()) {
            PreferencesManager.saveValue(PREFERENCES_LIVES, getMaxLives());
            return;
        }

        if (getPushLives() > 0 && amount < 0) {
            realSetPushLives(getPushLives() - 1);
        } else {
            int newLives = 0;
            if (getLives() + amount > getMaxLives()) {
                newLives = getMaxLives();
            } else if (getLives() + amount < 0) {
                newLives = 0;
                WMAnalyticsManager.Companion.sendEvent("ERROR", "LifeManager", "Amount was already 0");
            } else {
                newLives = getLives() + amount;
            }

            PreferencesManager.saveValue(PREFERENCES_LIVES, newLives);
        }

        // Losing a life with startTimer set and no timer running starts a ten-minute refill;
        // reaching the cap cancels any timer and clears the stored update time.
        if (startTimer && amount < 0 && lifeTimer == null) {
            if (getLivesWithoutPush() < getMaxLivesWithoutPush()) {
                startTimer();
            }
        }

        if (getLivesWithoutPush() == getMaxLivesWithoutPush()) {
            stopTimer();
        }
    }

    private static int getLivesWithoutPush() {
        if (hasInfiniteLives()) {
            return getMaxLivesWithoutPush();
        }

        // -1 marks a value never saved: it is seeded with the full maximum, push lives included,
        // and the push share is subtracted from the returned count.
        int lives = (Integer) PreferencesManager.getSavedValue(PREFERENCES_LIVES, -1);
        if (lives == -1) {
            lives = getMaxLives();
            PreferencesManager.saveValue(PREFERENCES_LIVES, lives);
            lives -= getPushLives();
        }

        return lives;
    }

    private static int getMaxLivesWithoutPush() {
        return DEFAULT_NUMBER_OF_LIVES + getExtraLives() + getBoughtLives();
    }

    public static int getExtraLives() {
        return (Integer) PreferencesManager.getSavedValue(PREFERENCES_EXTRA_LIVES, 0);
    }

    /**
     * Raising the extra lives grants the difference at once, so going from 1 to 3 adds 2 lives;
     * lowering it only shrinks the cap.
     */
    public static void setExtraLives(int numberOfLives) {
        int lastExtra = getExtraLives();
        PreferencesManager.saveValue(PREFERENCES_EXTRA_LIVES, numberOfLives);

        if (numberOfLives > lastExtra) {
            addLives(numberOfLives - lastExtra);
        }
    }

    /**
     * Overwrites the bought count rather than adding to it; any positive value also sets the
     * premium flag.
     */
    public static void setBoughtLives(int lives) {
        if (lives > 0) {
            PreferencesManager.setIsPremium(true);
        }

        PreferencesManager.saveValue(PREFERENCES_BOUGHT_LIVES, lives);
    }

    public static int getBoughtLives() {
        return (Integer) PreferencesManager.getSavedValue(PREFERENCES_BOUGHT_LIVES, 0);
    }

    public static int getPushLives() {
        return (Integer) PreferencesManager.getSavedValue(PREFERENCES_PUSH_LIVES, 0);
    }

    public static void realSetPushLives(int amount) {
        PreferencesManager.saveValue(PREFERENCES_PUSH_LIVES, amount);
    }

    /**
     * Adds amount to the stored count, unlike realSetPushLives, which overwrites it.
     */
    public static void setPushLives(int amount) {
        int lastValue = getPushLives();
        PreferencesManager.saveValue(PREFERENCES_PUSH_LIVES, lastValue + amount);
    }

    public static void setInfiniteLives(boolean hasInfLives) {
        if (hasInfLives) {
            PreferencesManager.setIsPremium(true);
        }
        PreferencesManager.saveValue(PREFERENCES_INFINITE_LIVES, hasInfLives);
    }

    public static boolean hasInfiniteLives() {
        return (Boolean) PreferencesManager.getSavedValue(PREFERENCES_INFINITE_LIVES, false);
    }

    /**
     * Each known SKU is matched against a localized string, and adding getMaxLives() fills lives
     * to the cap because addLives clamps; null or unknown SKUs change nothing.
     */
    public static void givePurchase(String sku) {
        if (sku == null) {
            return;
        }

        if (sku.equals(App.getLocalizedString(R.string.inAppRechargeLivesSKU))) {
            LifeManager.addLives(LifeManager.getMaxLives());
        } else if (sku.equals(App.getLocalizedString(R.string.inAppMoreLivesSKU))) {
            LifeManager.setBoughtLives(5);
            LifeManager.addLives(LifeManager.getMaxLives());
        } else if (sku.equals(App.getLocalizedString(R.string.inAppEvenMoreLivesSKU))) {
            LifeManager.setBoughtLives(10);
            LifeManager.addLives(LifeManager.getMaxLives());
        } else if (sku.equals(App.getLocalizedString(R.string.inAppInfiniteLivesSKU))) {
            LifeManager.setInfiniteLives(true);
            LifeManager.addLives(LifeManager.getMaxLives());
        }
    }

    /**
     * With no update scheduled, the stored 0 makes this a large negative number.
     */
    public static long getTimeUntilNextUpdate() {
        return getTimeForUpdate(0) - System.currentTimeMillis();
    }

    private synchronized static void startTimer() {
        startTimer(true);
    }

    /**
     * Any earlier timer is cancelled first, so only one LifeTimerTask is pending; with
     * changeTimeForUpdate false the time already stored is used as the fire date.
     */
    private synchronized static void startTimer(boolean changeTimeForUpdate) {
        cancelTimer();
        if (changeTimeForUpdate) {
            setTimeForUpdate(System.currentTimeMillis() + TIME_BETWEEN_LIVES);
        }
        lifeTimer = new Timer();
        lifeTimer.schedule(new LifeTimerTask(), new Date(getTimeForUpdate(0)));
    }

    private synchronized static void stopTimer() {
        cancelTimer();
        setTimeForUpdate(0);
    }

    private synchronized static void cancelTimer() {
        if (lifeTimer != null) {
            lifeTimer.cancel();
            lifeTimer = null;
        }
    }

    /**
     * Stops refills while the app is closed; the next init(true) sees appWasClosed and catches up
     * from the stored time.
     */
    public synchronized static void onAppClosed() {
        cancelTimer();
        appWasClosed = true;
    }

    private synchronized static void setTimeForUpdate(long time) {
        Log.e("Timer", "Set next update: " + time);
        Log.e("Timer", "Time until next update: " + (time - System.currentTimeMillis()));
        PreferencesManager.saveValue(PREFERENCES_NEXT_UPDATE, time);
    }

    private synchronized static long getTimeForUpdate(long defaultValue) {
        return (Long) PreferencesManager.getSavedValue(PREFERENCES_NEXT_UPDATE, defaultValue);
    }
}
