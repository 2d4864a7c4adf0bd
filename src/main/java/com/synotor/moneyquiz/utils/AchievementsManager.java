/*
 * Finds newly unlocked achievements from saved stats and state, records them, and shows them as
 * dialogs one at a time. The unlocked set is stored in the DB value "db_field_achievements" as
 * space-separated "id,timestamp" pairs. Each check reads this string, tests candidates through a
 * reflective call to checkAchievementType<N>, appends new pairs and writes the string back. All
 * state is static: a pending level-up number, a queue of achievements to show, share flags and a
 * delegate. showAchievements shows the level-up first and then one achievement per call, each
 * dialog's close callback calls it again, and once nothing is left the delegate is notified and
 * cleared.
 */
package com.synotor.moneyquiz.utils;

import android.app.Activity;
import android.content.Context;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.fragments.dialogs.AchievementDialog;
import com.synotor.moneyquiz.fragments.dialogs.LevelUpDialog;
import com.synotor.moneyquiz.objects.Achievement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The delegate interfaces let the single private instance be handed to the dialogs as their close
 * listener.
 */
public class AchievementsManager implements AchievementDialog.AchievementDialogDelegate, LevelUpDialog.LevelUpDialogDelegate {

    /**
     * Exists only to be passed to dialogs as their delegate; all data lives in static fields.
     */
    private static AchievementsManager _instance = new AchievementsManager();

    /**
     * At most one dialog of each kind is kept, because showAchievements dismisses both before it
     * opens the next one.
     */
    private static AchievementDialog _achievementDialog;
    private static LevelUpDialog _levelUpDialog;

    /**
     * Holds the achievements still to show; showAchievements removes the head each time it opens a
     * dialog.
     */
    private static ArrayList<Achievement> _newAchievements;
    /**
     * -1 means no level-up is pending. Any other value is shown once and then reset to -1.
     */
    private static int _newLevelNumber = -1;

    /**
     * Passed to the achievement dialog as its third argument. It is true after a fresh unlock and
     * false when an already-known achievement is queued through setAchievementToShow.
     */
    private static boolean _didUnlockAchievement = false;
    private static boolean _showShare = false;

    /**
     * Called once the queue is empty and cleared right after. It is also cleared when a check
     * finds nothing, so callers must set it again before each check.
     */
    private static AchievementManagerDelegate _delegate;

    public interface AchievementManagerDelegate {
        void onAchievementManagerAllPopUpsClosed();
    }

    private AchievementsManager() { }

    public static void setDelegate(AchievementManagerDelegate delegate) {
        _delegate = delegate;
    }

    public static boolean checkAchievements(Activity activity) {
        return checkAchievements(activity, false, 0);
    }

    /**
     * Returns true when a dialog chain has started, either for new achievements or for a requested
     * level-up. Otherwise it returns false and clears the delegate without calling it.
     */
    public static boolean checkAchievements(Activity activity, boolean showLevelUp, int levelUpNumber) {
        _newLevelNumber = !showLevelUp ? -1 : levelUpNumber;

        String alreadyUnlocked = App.DB().getValue("db_field_achievements");
        String alreadyUnlockedIds = "";
        // Turns the stored pairs into a quoted id list for the NOT IN query. For example, "3,1700
        // 5,1710" becomes "'3','5'". If parsing throws, the ids built so far are kept.
        if (!Utils.isEmptyDB(alreadyUnlocked)) {
            try {
                String[] alreadyUnlockedSplit = alreadyUnlocked.split(" ");
                for (String alreadyUnlockedItem : alreadyUnlockedSplit) {
                    alreadyUnlockedIds += (alreadyUnlockedIds.equals("") ? "" : ",") + "'" + (alreadyUnlockedItem.split(",")[0]) + "'";
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        // When no ids have been unlocked yet, every achievement is a candidate.
        ArrayList<Achievement> achievements = alreadyUnlockedIds.equals("") ? App.DB().getAchievements() : App.DB().getAchievementsNotIn(alreadyUnlockedIds);
        ArrayList<Achievement> newAchievements = new ArrayList<>();
        for (Achievement achievement : achievements) {
            if (didUnlock(achievement)) {
                // The timestamp is in whole seconds since the epoch.
                achievement.setTimestamp("" + (System.currentTimeMillis() / 1000L));
                newAchievements.add(achievement);
                // The separator is a single space, omitted while the string is still empty. This
                // keeps the "id,ts id,ts" format that the id parsing above and the membership
                // tests below depend on.
                alreadyUnlocked += (Utils.isEmptyDB(alreadyUnlocked) ? "" : " ") + achievement.Id + "," + achievement.Timestamp;
            }
        }

        if (newAchievements.size() > 0) {
            _didUnlockAchievement = true;
            _showShare = true;
            _newAchievements = newAchievements;
            // The string is written back only when something new was found, and before any dialog
            // is shown.
            App.DB().insertValue(alreadyUnlocked, "db_field_achievements");
            showAchievements(activity);
            return true;
        }else if(showLevelUp) {
            showAchievements(activity);
            return true;
        }else {
            _delegate = null;
            return false;
        }
    }

    /**
     * Uses the same flow, but only for the achievement type that belongs to one question category,
     * and always drops any pending level-up. A category outside 1 to 6 yields type -1, which is
     * passed to the DB query as is.
     */
    public static boolean checkAchievementsForQuestionCategory(Activity activity, int category) {
        _newLevelNumber = -1;

        int type = getAchievementTypeForCategory(category);

        String alreadyUnlocked = App.DB().getValue("db_field_achievements");
        String alreadyUnlockedIds = "";
        if (!Utils.isEmptyDB(alreadyUnlocked)) {
            try {
                String[] alreadyUnlockedSplit = alreadyUnlocked.split(" ");
                for (String alreadyUnlockedItem : alreadyUnlockedSplit) {
                    alreadyUnlockedIds += (alreadyUnlockedIds.equals("") ? "" : ",") + "'" + (alreadyUnlockedItem.split(",")[0]) + "'";
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        ArrayList<Achievement> achievements = alreadyUnlockedIds.equals("") ? App.DB().getAchievementsForType(type) : App.DB().getAchievementsNotIn(alreadyUnlockedIds, type);
        ArrayList<Achievement> newAchievements = new ArrayList<>();
        for (Achievement achievement : achievements) {
            if (didUnlock(achievement)) {
                achievement.setTimestamp("" + (System.currentTimeMillis() / 1000L));
                newAchievements.add(achievement);
                alreadyUnlocked += (Utils.isEmptyDB(alreadyUnlocked) ? "" : " ") + achievement.Id + "," + achievement.Timestamp;
            }
        }

        if (newAchievements.size() > 0) {
            _didUnlockAchievement = true;
            _showShare = true;
            _newAchievements = newAchievements;
            App.DB().insertValue(alreadyUnlocked, "db_field_achievements");
            showAchievements(activity);
            return true;
        }else {
            _delegate = null;
            return false;
        }
    }

    /**
     * The premium achievement is type 10. With show true, it is queued and shown and the method
     * returns null. With show false, it is saved as unlocked and returned, so the caller decides
     * on display. The method also returns null when the user is not premium or the achievement is
     * already unlocked.
     */
    public static Achievement checkPremiumAchievement(Activity activity, boolean show) {
        if (PreferencesManager.IsPremium()) {
            Achievement achievement = App.DB().getAchievementForType(10);
            String alreadyUnlocked = App.DB().getValue("db_field_achievements");

            // The id must match either at the start of the string or after a space, and be
            // followed by a comma. This way id 1 does not match an entry such as "11,...".
            if (!alreadyUnlocked.startsWith(achievement.Id + ",") &&!alreadyUnlocked.contains(" " + achievement.Id + ",")) {
                achievement.setTimestamp("" + (System.currentTimeMillis() / 1000L));
                ArrayList<Achievement> achievements = new ArrayList<>();
                achievements.add(achievement);
                // This replaces any achievements already waiting in the queue.
                _newAchievements = achievements;

                alreadyUnlocked += (Utils.isEmptyDB(alreadyUnlocked) ? "" : " ") + achievement.Id + "," + achievement.Timestamp;
                App.DB().insertValue(alreadyUnlocked, "db_field_achievements");

                if (show) {
                    _didUnlockAchievement = true;
                    _showShare = true;
                    showAchievements(activity);
                    return null;
                }else {
                    return achievement;
                }
            }
        }
        return null;
    }

    /**
     * Infinite lives is achievement type 11.
     */
    public static void checkInfiniteLivesAchievement(Activity activity) {
        if (LifeManager.hasInfiniteLives()) {
            Achievement achievement = App.DB().getAchievementForType(11);
            String alreadyUnlocked = App.DB().getValue("db_field_achievements");

            if (!alreadyUnlocked.startsWith(achievement.Id + ",") &&!alreadyUnlocked.contains(" " + achievement.Id + ",")) {
                achievement.setTimestamp("" + (System.currentTimeMillis() / 1000L));
                ArrayList<Achievement> achievements = new ArrayList<>();
                achievements.add(achievement);
                _newAchievements = achievements;

                alreadyUnlocked += (Utils.isEmptyDB(alreadyUnlocked) ? "" : " ") + achievement.Id + "," + achievement.Timestamp;
                App.DB().insertValue(alreadyUnlocked, "db_field_achievements");

                // Runs after the infinite-lives pair has been written, so the premium pair is
                // appended after it. checkPremiumAchievement replaces the queue with a list
                // holding only the premium achievement, so the combined list must be reassigned
                // below.
                Achievement isPremium = checkPremiumAchievement(activity, false);
                if (isPremium != null) {
                    achievements.add(isPremium);
                    _newAchievements = achievements;
                }

                _didUnlockAchievement = true;
                _showShare = true;
                showAchievements(activity);
            }
        }
    }

    /**
     * Type 13 unlocks once a user id is stored in the DB.
     */
    public static void checkLoginAchievement(Activity activity) {
        Achievement achievement = App.DB().getAchievementForType(13);
        if (checkAchievementType13(achievement)) {
            String alreadyUnlocked = App.DB().getValue("db_field_achievements");

            if (!alreadyUnlocked.startsWith(achievement.Id + ",") &&!alreadyUnlocked.contains(" " + achievement.Id + ",")) {
                achievement.setTimestamp("" + (System.currentTimeMillis() / 1000L));
                ArrayList<Achievement> achievements = new ArrayList<>();
                achievements.add(achievement);
                _newAchievements = achievements;

                alreadyUnlocked += (Utils.isEmptyDB(alreadyUnlocked) ? "" : " ") + achievement.Id + "," + achievement.Timestamp;
                App.DB().insertValue(alreadyUnlocked, "db_field_achievements");

                _didUnlockAchievement = true;
                _showShare = true;
                showAchievements(activity);
            }
        }
    }

    // Calls checkAchievementType<Type> by reflection
    private static boolean didUnlock(Achievement achievement) {
        // Stays false when no checkAchievementType<N> exists for the type or the call fails, so an
        // unknown type counts as locked instead of throwing. Because invoke passes null as the
        // target, every check method must be static.
        boolean unlocked = false;

        try{
            int type = achievement.Type;
            Method method = AchievementsManager.class.getDeclaredMethod("checkAchievementType" + type, Achievement.class);
            method.setAccessible(true);
            unlocked = (boolean)method.invoke(null, achievement);
        }catch(Exception e) {
            e.printStackTrace();
        }

        return unlocked;
    }

    /**
     * Queues an achievement for display without unlocking it. Share is offered only when requested
     * and when the achievement carries a timestamp. The caller must then call showAchievements.
     */
    public static void setAchievementToShow(Achievement achievement, boolean showShare) {
        _didUnlockAchievement = false;
        _showShare = showShare && !Utils.isEmpty(achievement.Timestamp);
        ArrayList<Achievement> achievements = new ArrayList<>();
        achievements.add(achievement);
        _newAchievements = achievements;
    }

    /**
     * Each call shows at most one dialog, and any exception is printed and swallowed.
     */
    public static void showAchievements(Context context) {
        try {
            // dismiss can throw if the window is already gone, so the reference is cleared
            // regardless.
            if (_achievementDialog != null) {
                try {
                    _achievementDialog.dismiss();
                }catch(Exception e) {
                    e.printStackTrace();
                }
                _achievementDialog = null;
            }

            if (_levelUpDialog != null) {
                try {
                    _levelUpDialog.dismiss();
                }catch(Exception e) {
                    e.printStackTrace();
                }
                _levelUpDialog = null;
            }

            // A level-up takes priority. Resetting it before the dialog shows means its close
            // callback moves on to the achievement queue.
            if (_newLevelNumber != -1) {
                int levelUpNumber = _newLevelNumber;
                _newLevelNumber = -1;
                _levelUpDialog = new LevelUpDialog(context);
                _levelUpDialog.setDelegate(_instance);
                _levelUpDialog.setLevelNumber(levelUpNumber);
                _levelUpDialog.setCancelable(true);
                _levelUpDialog.setCanceledOnTouchOutside(true);
                _levelUpDialog.show();
            }else if (_newAchievements != null && _newAchievements.size() > 0) {
                Achievement newAchievement = null;
                // Removing the head means each achievement is shown once, while the rest wait for
                // the close callback.
                Iterator<Achievement> iterator = _newAchievements.iterator();
                if (iterator.hasNext()) {
                    newAchievement = iterator.next();
                    iterator.remove();
                }

                _achievementDialog = new AchievementDialog(context);
                _achievementDialog.setDelegate(_instance);
                _achievementDialog.setAchievement(newAchievement, _showShare, _didUnlockAchievement);
                _achievementDialog.setCancelable(true);
                _achievementDialog.setCanceledOnTouchOutside(true);
                _achievementDialog.show();
            }else if(_delegate != null) {
                _delegate.onAchievementManagerAllPopUpsClosed();
                _delegate = null;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Types 1 to 6 compare correct answers in the matching question category against the
     * achievement's Value threshold.
     */
    private static boolean checkAchievementType1(Achievement achievement) {
        return checkAnswersForCategory(1, achievement.Value);
    }

    private static boolean checkAchievementType2(Achievement achievement) {
        return checkAnswersForCategory(2, achievement.Value);
    }

    private static boolean checkAchievementType3(Achievement achievement) {
        return checkAnswersForCategory(3, achievement.Value);
    }

    private static boolean checkAchievementType4(Achievement achievement) {
        return checkAnswersForCategory(4, achievement.Value);
    }

    private static boolean checkAchievementType5(Achievement achievement) {
        return checkAnswersForCategory(5, achievement.Value);
    }

    private static boolean checkAchievementType6(Achievement achievement) {
        return checkAnswersForCategory(6, achievement.Value);
    }

    /**
     * Types 7, 8, 9 and 12 compare a stats counter against the Value threshold.
     */
    private static boolean checkAchievementType7(Achievement achievement) {
        return checkValueForStat("preferences_stats_games_won", achievement.Value);
    }

    private static boolean checkAchievementType8(Achievement achievement) {
        return checkValueForStat("preferences_stats_lost_first_question", achievement.Value);
    }

    private static boolean checkAchievementType9(Achievement achievement) {
        return checkValueForStat("preferences_stats_lost_last_question", achievement.Value);
    }

    /**
     * Types 10 and 11 ignore Value and depend only on current premium or infinite-lives state.
     */
    private static boolean checkAchievementType10(Achievement achievement) {
        return PreferencesManager.IsPremium();
    }

    private static boolean checkAchievementType11(Achievement achievement) {
        return LifeManager.hasInfiniteLives();
    }

    private static boolean checkAchievementType12(Achievement achievement) {
        return checkValueForStat("preferences_stats_games_perfect", achievement.Value);
    }

    private static boolean checkAchievementType13(Achievement achievement) {
        return !Utils.isEmptyDB(App.DB().getValue("db_field_user_id"));
    }

    /**
     * For example, category 3 reads the stat "preferences_stats_question_correct_3".
     */
    private static boolean checkAnswersForCategory(int category, int achievementValue) {
        String key = "preferences_stats_question_correct_" + category;
        return checkValueForStat(key, achievementValue);
    }

    private static int getAchievementTypeForCategory(int category) {
        switch(category) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * A missing stat defaults to 0, so an achievement whose Value is 0 unlocks at once. For
     * example, a stat of 12 against Value 10 returns true.
     */
    private static boolean checkValueForStat(String key, int achievementValue) {
        long value = (long)PreferencesManager.getSavedValue(key, 0L);
        return value >= achievementValue;
    }

    /**
     * Both close callbacks continue the chain by showing the next pending dialog.
     */
    @Override
    public void onAchievementDialogClose(Context context) {
        showAchievements(context);
    }

    @Override
    public void onLevelUpDialogClose(Context context) {
        showAchievements(context);
    }
}
