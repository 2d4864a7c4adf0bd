/*
 * Plays short sound effects and looping background music with Android MediaPlayer, each gated by a
 * preference check. Each effect call creates a new player in the shared mp field, and that player
 * releases itself on completion. Music is held in bgMP and is recreated only when it is not
 * already playing.
 */
package com.synotor.moneyquiz.utils;

import android.media.MediaPlayer;
import android.os.Handler;

import androidx.annotation.RawRes;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;

public class MediaUtils {

    private static MediaPlayer mp;
    private static MediaPlayer bgMP;

    public static void playClick() {
        if (PreferencesManager.canPlaySound())
            playSound(R.raw.category_selected);
    }

    public static void playAchievement() {
        if (PreferencesManager.canPlaySound())
            playSound(R.raw.achievement);
    }

    public static void playBet() {
        if (PreferencesManager.canPlaySound())
            playSound(R.raw.bet);
    }

    public static void playCategory() {
        if (PreferencesManager.canPlaySound())
            playSound(R.raw.category_selected);
    }

    public static void playFallingMoney() {
        if (PreferencesManager.canPlaySound())
            playSound(R.raw.falling_money);
    }

    public static void playGameOver() {
        if (PreferencesManager.canPlaySound())
            playSound(R.raw.gameover);
    }

    public static void playLevelUp() {
        if (PreferencesManager.canPlaySound())
            playSound(R.raw.level_up);
    }

    public static void playMoneyDrag() {
        if (PreferencesManager.canPlaySound())
            playSound(R.raw.money_drag);
    }

    public static void playWinner() {
        if (PreferencesManager.canPlaySound())
            playSound(R.raw.winner);
    }

    public static void playMusic() {
        if (PreferencesManager.canPlayMusic()) {
            try {
                // isPlaying throws on a player that stopMusic has already released, because bgMP
                // keeps that reference; the exception is caught and a new player is created below.
                if (bgMP != null && bgMP.isPlaying()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stopping and releasing any old player before create keeps a single music player
            // alive at a time.
            stopMusic();
            bgMP = MediaPlayer.create(App.getContext(), R.raw.game_music);
            bgMP.setLooping(true);
            bgMP.start();
        }
    }

    public static void stopMusic() {
        if (bgMP != null) {
            try {
                bgMP.stop();
                bgMP.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops only the most recently created effect player; earlier ones are no longer referenced by
     * mp.
     */
    public static void stopSoundEffectLoop() {
        if (mp != null) {
            try {
                mp.stop();
                mp.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void playSound(@RawRes final int resource) {
        playSound(resource, false);
    }

    private static void playSound(@RawRes final int resource, final boolean shouldLoop) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; the zero delay still defers creation until the current message finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mp = MediaPlayer.create(App.getContext(), resource);

                    if (mp != null) {
                        mp.setLooping(shouldLoop);

                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Releasing on completion frees each effect's player; a looping
                                // player never completes and needs stopSoundEffectLoop instead.
                                mp.release();
                            }
                        });

                        mp.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mp = null;
                }
            }
        }, 0);
    }
}
