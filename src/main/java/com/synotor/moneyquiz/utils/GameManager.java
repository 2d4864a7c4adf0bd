/*
 * Holds the state of one quiz round in static fields and turns it into saved statistics. initGame
 * marks the round as started in preferences and resets the question index, score and continue
 * flag. getQuestions and getNewQuestionBasedOnPrevious fetch questions from App.DB() using the
 * difficulty and categories derived from that state. didAnswerQuestion and endGame update
 * per-category and per-game counters, each kept as a local and an online copy. endGame clears the
 * started timestamp, and LifeManager reads that timestamp to detect a round left unfinished, while
 * a separate 60-second answer clock is kept as a start time in preferences.
 */
package com.synotor.moneyquiz.utils;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.objects.Question;
import com.synotor.moneyquiz.tasks.SyncTask;

import java.util.ArrayList;

public class GameManager {

    /**
     * Holds the start time of the running round, or 0 once endGame has run; a nonzero value at
     * LifeManager.init means the round was never ended.
     */
    public static final String PREFERENCES_GAME_STARTED = "preferences_game_started";

    /**
     * Zero-based position in the round, set to 0 by initGame and not advanced anywhere in this
     * class; it drives difficulty, answer count and the first- and last-question loss statistics.
     */
    public static int CurrentQuestionIndex;
    /**
     * Starts at Constants.MAX_SCORE; endGame stores it on a win and counts a perfect game only
     * while it still equals MAX_SCORE.
     */
    public static long CurrentScore;

    /**
     * Categories of the last two questions fetched, passed back to the database query for the next
     * pair; both slots are -1 before the first fetch.
     */
    private static int[] _categories = new int[2];
    /**
     * Allows one continue per round; initGame resets it.
     */
    private static boolean _hasUsedContinue = false;

    public static void initGame() {
        // Saving the timestamp first marks the round as in progress, which endGame later clears by
        // writing 0L.
        PreferencesManager.saveValue(PREFERENCES_GAME_STARTED, System.currentTimeMillis());
        CurrentQuestionIndex = 0;
        CurrentScore = Constants.MAX_SCORE;
        _hasUsedContinue = false;

        initCategories();
    }

    public static void endGame(boolean wonGame) {
        // The single-argument form always costs a life.
        endGame(true, wonGame);
    }

    public static void endGame(boolean didLoseLife, boolean wonGame) {
        // Clearing the start time first tells LifeManager.init on the next launch that this round
        // ended normally.
        PreferencesManager.saveValue(GameManager.PREFERENCES_GAME_STARTED, 0L);

        if (didLoseLife) {
            LifeManager.addLives(-1);
        }

        // Each counter is handled as a pair, a local total and an online total, both read and
        // rewritten plus one; the (Long) cast relies on the stored value being a long.
        long totalGames = (Long) PreferencesManager.getSavedValue("preferences_stats_games_total", 0L);
        long totalGamesOnline = (Long) PreferencesManager.getSavedValue("preferences_stats_games_total_online", 0L);
        PreferencesManager.saveValue("preferences_stats_games_total", totalGames + 1);
        PreferencesManager.saveValue("preferences_stats_games_total_online", totalGamesOnline + 1);

        if (wonGame) {
            // Within this method only a won round writes its score to the database; a lost round
            // leaves the stored score untouched.
            App.DB().updateCurrentScore(CurrentScore, false);

            long totalGamesWon = (Long) PreferencesManager.getSavedValue("preferences_stats_games_won", 0L);
            long totalGamesWonOnline = (Long) PreferencesManager.getSavedValue("preferences_stats_games_won_online", 0L);
            PreferencesManager.saveValue("preferences_stats_games_won", totalGamesWon + 1);
            PreferencesManager.saveValue("preferences_stats_games_won_online", totalGamesWonOnline + 1);

            // A perfect game means no points were lost from the starting MAX_SCORE, for example
            // winning with CurrentScore still equal to MAX_SCORE.
            if (CurrentScore == Constants.MAX_SCORE) {
                long perfectGames = (Long) PreferencesManager.getSavedValue("preferences_stats_games_perfect", 0L);
                long perfectGamesOnline = (Long) PreferencesManager.getSavedValue("preferences_stats_games_perfect_online", 0L);
                PreferencesManager.saveValue("preferences_stats_games_perfect", perfectGames + 1);
                PreferencesManager.saveValue("preferences_stats_games_perfect_online", perfectGamesOnline + 1);
            }
        }
    }

    public static void sync() {
        //Get the stored userId. If empty, game has never synced. If no connection, nothing to do
        String userID = App.DB().getValue("db_field_user_id");
        // When both checks pass, SyncTask runs on AsyncTask.THREAD_POOL_EXECUTOR, so it does not
        // wait behind other tasks on the default serial executor.
        if (Utils.isEmptyDB(userID) || !TestConnection.test())
            return;
        else
            new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets up the categories for a new game.
     */
    private static void initCategories() {
        // A fresh array replaces any earlier one, so no categories carry over from the previous
        // round.
        _categories = new int[2];
        _categories[0] = -1;
        _categories[1] = -1;
    }

    /**
     * Updates the existing categories based on a new array of questions
     *
     * @param questions Array of questions that have the next categories.
     */
    private static void checkCategories(ArrayList<Question> questions) {
        if (_categories == null)
            initCategories();
        // Requires at least two questions, which getQuestions checks before calling; the
        // categories saved here steer the next getQuestions query.
        _categories[0] = questions.get(0).category();
        _categories[1] = questions.get(1).category();
    }

    /**
     * Gets a new array of questions based on the current categories and difficulty.
     *
     * @return ArrayList of 2 questions with categories, or null if fewer were found.
     */
    public static ArrayList<Question> getQuestions() {
        // Difficulty comes from CurrentQuestionIndex, so the index must be set before calling; for
        // example, index 3 asks for difficulty 3.
        ArrayList<Question> questions = App.DB().get2QuestionsWithCategoryArray(_categories, getCurrentDifficulty());
        // A missing or short result returns null and leaves _categories unchanged.
        if (questions == null || (questions.size() < 2))
            return null;
        else {
            checkCategories(questions);
            return questions;
        }
    }

    /**
     * Gets a new question based on the category and difficulty of the last question,
     * excluding the previous questions.
     *
     * @param questions The previous questions for this game
     * @return New question to add to the questions list
     */
    public static Question getNewQuestionBasedOnPrevious(ArrayList<Question> questions) {
        // The list must not be empty, since get(size - 1) would throw; the new question keeps the
        // last question's category and difficulty.
        Question lastQuestion = questions.get(questions.size() - 1);
        int previousDifficulty = lastQuestion.difficulty();
        int previousCategory = lastQuestion.category();

        String notInIDs = "";
        // Builds a quoted, comma-separated id list, for example ids 12 and 40 give '12','40', with
        // a comma added only after the first entry.
        for (Question previousQuestion : questions) {
            notInIDs += (notInIDs.equals("") ? "" : ",") + "'" + previousQuestion.id() + "'";
        }
        return App.DB().getQuestionWithCategoryDifficultyAndNotInIds(previousCategory, previousDifficulty, notInIDs);
    }

    public static String getUserTotalScore(boolean displayScore) {
        // Utils.checkScoreString runs on the score before either formatter; displayScore only
        // chooses which normalization is returned.
        String score = App.DB().getValue("db_field_score");
        score = Utils.checkScoreString(score);

        if (displayScore)
            return Utils.normalizeScoreForDisplay(score);
        else
            return Utils.normalizeScoreString(score);
    }

    public static void didAnswerQuestion(Question question, boolean correct) {
        //Track local and online for total stats
        int category = question.category();
        // The category number is appended to the key, so category 3 is counted under
        // preferences_stats_question_total_3 and its online twin.
        long catQuestionTotal = (Long) PreferencesManager.getSavedValue("preferences_stats_question_total_" + category, 0L);
        long catQuestionTotalOnline = (Long) PreferencesManager.getSavedValue("preferences_stats_question_total_online_" + category, 0L);
        PreferencesManager.saveValue("preferences_stats_question_total_" + category, catQuestionTotal + 1);
        PreferencesManager.saveValue("preferences_stats_question_total_online_" + category, catQuestionTotalOnline + 1);

        //Save local stats to DB
        App.DB().updateQuestionStats(question.id(), correct);

        // Correct answers add to the per-category correct counters; wrong answers are classed by
        // their position in the round instead.
        if (correct) {
            //Track local and online for correct stats
            long catTotalCorrect = (Long) PreferencesManager.getSavedValue("preferences_stats_question_correct_" + category, 0L);
            long catTotalCorrectOnline = (Long) PreferencesManager.getSavedValue("preferences_stats_question_correct_online_" + category, 0L);
            PreferencesManager.saveValue("preferences_stats_question_correct_" + category, catTotalCorrect + 1);
            PreferencesManager.saveValue("preferences_stats_question_correct_online_" + category, catTotalCorrectOnline + 1);
        } else {
            // A wrong answer at index 0 counts as a first-question loss; otherwise it counts only
            // on the final index, for example index 7 if NUMBER_OF_QUESTIONS were 8. Wrong answers
            // in between add to no loss counter.
            if (CurrentQuestionIndex == 0) {
                long firstQuestionLoseTotal = (Long) PreferencesManager.getSavedValue("preferences_stats_lost_first_question", 0L);
                long firstQuestionLoseTotalOnline = (Long) PreferencesManager.getSavedValue("preferences_stats_lost_first_question_online", 0L);
                PreferencesManager.saveValue("preferences_stats_lost_first_question", firstQuestionLoseTotal + 1);
                PreferencesManager.saveValue("preferences_stats_lost_first_question_online", firstQuestionLoseTotalOnline + 1);
            } else {
                if (CurrentQuestionIndex + 1 >= Constants.NUMBER_OF_QUESTIONS) {
                    long lastQuestionLoseTotal = (Long) PreferencesManager.getSavedValue("preferences_stats_lost_last_question", 0L);
                    long lastQuestionLoseTotalOnline = (Long) PreferencesManager.getSavedValue("preferences_stats_lost_last_question_online", 0L);
                    PreferencesManager.saveValue("preferences_stats_lost_last_question", lastQuestionLoseTotal + 1);
                    PreferencesManager.saveValue("preferences_stats_lost_last_question_online", lastQuestionLoseTotalOnline + 1);
                }
            }
        }
    }

    /**
     * Maps the index to a level: 0 gives 1, 1–2 give 2, 3–4 give 3, 5–6 give 4 and 7 gives 5; any
     * other index, including 8 or above, falls back to 1.
     */
    public static int getCurrentDifficulty() {
        int currentDifficulty = 1;
        switch (CurrentQuestionIndex) {
            case 1:
            case 2:
                currentDifficulty = 2;
                break;
            case 3:
            case 4:
                currentDifficulty = 3;
                break;
            case 5:
            case 6:
                currentDifficulty = 4;
                break;
            case 7:
                currentDifficulty = 5;
        }

        return currentDifficulty;
    }

    /**
     * Indexes 0 to 3 show four answers, 4 to 6 show three and 7 shows two; any other index keeps
     * the default of four.
     */
    public static int getNumberOfAnswers() {
        int numberOfAnswers = 4;
        switch (GameManager.CurrentQuestionIndex) {
            case 4:
            case 5:
            case 6:
                numberOfAnswers = 3;
                break;
            case 7:
                numberOfAnswers = 2;
                break;
        }
        return numberOfAnswers;
    }

    /**
     * Thresholds are tested in order, so each band holds only if MIN_SCORE, SMALL_SCORE,
     * MEDIUM_SCORE and MAX_SCORE ascend; 0 and amounts above MAX_SCORE return null, which callers
     * must handle. Every branch writes a log line under the AnswerView tag.
     */
    public static Drawable getImageForAmount(long amount) {
        if (amount == 0) {
            Log.e("AnswerView", "getImageForAmount -- amount == 0 -- Null");
            return null;
        } else if (amount <= Constants.MIN_SCORE) {
            Log.e("AnswerView", "getImageForAmount -- icn_money_pack_bet_single");
            return App.getMyResources().getDrawable(R.drawable.icn_money_pack_bet_single);
        } else if (amount <= Constants.SMALL_SCORE) {
            Log.e("AnswerView", "getImageForAmount -- icn_money_pack_bet_medium");
            return App.getMyResources().getDrawable(R.drawable.icn_money_pack_bet_medium);
        } else if (amount <= Constants.MEDIUM_SCORE) {
            Log.e("AnswerView", "getImageForAmount -- icn_money_pack_bet_full");
            return App.getMyResources().getDrawable(R.drawable.icn_money_pack_bet_full);
        } else if (amount <= Constants.MAX_SCORE) {
            Log.e("AnswerView", "getImageForAmount -- icn_money_pack_bet_extra_full");
            return App.getMyResources().getDrawable(R.drawable.icn_money_pack_bet_extra_full);
        } else {
            Log.e("AnswerView", "getImageForAmount -- Null");
            return null;
        }
    }

    /**
     * True until setContinueUsed is called in the current round.
     */
    public static boolean canUseContinue() {
        return !_hasUsedContinue;
    }

    public static void setContinueUsed() {
        _hasUsedContinue = true;

        // If didAnswerQuestion has counted a wrong final answer, this subtracts one from both
        // last-question loss counters, so a continued round is not left counted as lost there.
        if (CurrentQuestionIndex + 1 >= Constants.NUMBER_OF_QUESTIONS) {
            long lastQuestionLoseTotal = (Long) PreferencesManager.getSavedValue("preferences_stats_lost_last_question", 0L);
            long lastQuestionLoseTotalOnline = (Long) PreferencesManager.getSavedValue("preferences_stats_lost_last_question_online", 0L);
            PreferencesManager.saveValue("preferences_stats_lost_last_question", lastQuestionLoseTotal - 1);
            PreferencesManager.saveValue("preferences_stats_lost_last_question_online", lastQuestionLoseTotalOnline - 1);
        }
    }

    public static void initTimer(){
        // The start time goes to preferences, so getCurrentTime reads it from there rather than
        // from a field.
        PreferencesManager.saveValue("preferences_game_clock_start_time", System.currentTimeMillis());
    }

    public static long getCurrentTime(){
        // Counts down from 60 seconds: a start 20 000 ms ago gives 40 000, and after more than 60
        // seconds, or with no saved start (0L), the result is clamped to 0.
        long clockEndTime = 60 * 1000;
        long clockStartTime = (Long) PreferencesManager.getSavedValue("preferences_game_clock_start_time", 0L);
        long currentTime = clockEndTime - (System.currentTimeMillis() - clockStartTime);
        return (currentTime < 0) ? 0 : currentTime;
    }
}
