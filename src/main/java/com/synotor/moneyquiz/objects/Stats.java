/*
 * Aggregates a player's game, podium and per-category answer counts, either from server JSON
 * through initWithJSON or from saved preferences through loadUserStats. Both paths fill the public
 * counters and, for each category, add a Stat row of correct over total answers and store both
 * counts in the maps keyed by category id. getStatsArray hands out the Stat rows for lists.
 */
package com.synotor.moneyquiz.objects;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.interfaces.ListItemObject;
import com.synotor.moneyquiz.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Stats implements ListItemObject {
    public long PodiumFirstPlace = 0;
    public long PodiumSecondPlace = 0;
    public long PodiumThirdPlace = 0;

    public long GamesTotal = 0;
    public long GamesWon = 0;
    public long GamesPerfect = 0;
    public long GamesLostInFirstQuestion = 0;
    public long GamesLostInLastQuestion = 0;

    /**
     * Keyed by category id and filled only for the categories iterated, so a lookup for any other
     * id returns null.
     */
    public HashMap<Integer, Long> QuestionsTotal = new HashMap<>();
    public HashMap<Integer, Long> QuestionsCorrect = new HashMap<>();

    /**
     * Rows are kept in the order the categories were iterated.
     */
    ArrayList<Stat> _stats = new ArrayList<Stat>();

    /**
     * Every key is optional, and a missing counter stays 0. A failure outside the guarded spots
     * jumps to the outer catch, so the result may be only partly filled but is never null.
     */
    static public Stats initWithJSON(JSONObject json, ArrayList<Category> categories) {
        Stats stats = new Stats();

        try {
            // Empty objects are used when the per-category maps are absent, so the loop below
            // still runs and records 0 for every category.
            JSONObject totalJSON = new JSONObject();
            if (json.has("QuestionsTotal")) totalJSON = json.getJSONObject("QuestionsTotal");

            JSONObject correctJSON = new JSONObject();
            if (json.has("QuestionsCorrect")) correctJSON = json.getJSONObject("QuestionsCorrect");

            stats.GamesTotal = json.has("GamesTotal") ? json.getLong("GamesTotal") : 0;
            stats.GamesWon = json.has("GamesWon") ? json.getLong("GamesWon") : 0;
            stats.GamesPerfect = json.has("GamesPerfect") ? json.getLong("GamesPerfect") : 0;
            stats.GamesLostInFirstQuestion = json.has("LostInFirstQuestion") ? json.getLong("LostInFirstQuestion") : 0;
            stats.GamesLostInLastQuestion = json.has("LostInLastQuestion") ? json.getLong("LostInLastQuestion") : 0;

            for (Category category : categories) {
                long categoryAnswersTotal = 0;
                // A per-category value that is not a number is logged and counted as 0 instead of
                // stopping the remaining categories.
                if (totalJSON.has("" + category.Id)) try { categoryAnswersTotal = totalJSON.getLong("" + category.Id); } catch (Exception ex) { ex.printStackTrace(); }

                long categoryAnswersCorrect = 0;
                if (correctJSON.has("" + category.Id)) try { categoryAnswersCorrect = correctJSON.getLong("" + category.Id); } catch (Exception ex) { ex.printStackTrace(); }

                // NameKey is resolved to a string resource by name, and getIdentifier gives 0 when
                // none matches. Correct answers are the numerator and the total is the
                // denominator, so 30 correct of 40 shows "75 %".
                Stat stat = new Stat(App.getMyResources().getIdentifier(category.NameKey, "string", App.getContext().getPackageName()), R.string.totalQuestionsAnsweredNumber, categoryAnswersCorrect, categoryAnswersTotal);
                stat.setCategory(category.Id);
                stats._stats.add(stat);
                stats.QuestionsCorrect.put(category.Id, categoryAnswersCorrect);
                stats.QuestionsTotal.put(category.Id, categoryAnswersTotal);
            }

            long podiumFirstPlace = 0;
            long podiumSecondPlace = 0;
            long podiumThirdPlace = 0;
            // Podium is read only when it is a JSON object; any other type leaves all three places
            // at 0.
            if (json.has("Podium") && json.get("Podium") instanceof JSONObject) {
                try {
                    JSONObject podiumJSON = json.getJSONObject("Podium");
                    if (podiumJSON.has("1")) podiumFirstPlace = podiumJSON.getLong("1");
                    if (podiumJSON.has("2")) podiumSecondPlace = podiumJSON.getLong("2");
                    if (podiumJSON.has("3")) podiumThirdPlace = podiumJSON.getLong("3");
                } catch (Exception e) { e.printStackTrace(); }
            }
            // Assigned after the inner block, so if reading one place fails, the places read
            // before it are kept.
            stats.PodiumFirstPlace = podiumFirstPlace;
            stats.PodiumSecondPlace = podiumSecondPlace;
            stats.PodiumThirdPlace = podiumThirdPlace;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stats;
    }

    /**
     * Reads the same counters from preferences, defaulting each to 0, and takes the categories
     * from the database. Each call appends new Stat rows while the maps are overwritten by key, so
     * repeated calls on one object leave more than one row per category.
     */
    public void loadUserStats() {
        PodiumFirstPlace = (long) PreferencesManager.getSavedValue("preferences_stats_podium_1", 0l);
        PodiumSecondPlace = (long) PreferencesManager.getSavedValue("preferences_stats_podium_2", 0l);
        PodiumThirdPlace = (long) PreferencesManager.getSavedValue("preferences_stats_podium_3", 0l);

        GamesTotal = (long) PreferencesManager.getSavedValue("preferences_stats_games_total", 0l);
        GamesWon = (long) PreferencesManager.getSavedValue("preferences_stats_games_won", 0l);
        GamesPerfect = (long) PreferencesManager.getSavedValue("preferences_stats_games_perfect", 0l);
        GamesLostInFirstQuestion = (long) PreferencesManager.getSavedValue("preferences_stats_lost_first_question", 0l);
        GamesLostInLastQuestion = (long) PreferencesManager.getSavedValue("preferences_stats_lost_last_question", 0l);

        for (Category category : App.DB().getCategories()) {
            // Per-category keys end in the category id; for example, id 3 reads
            // preferences_stats_question_total_3.
            long categoryAnswersTotal = (long) PreferencesManager.getSavedValue("preferences_stats_question_total_" + category.Id, 0l);
            long categoryAnswersCorrect = (long) PreferencesManager.getSavedValue("preferences_stats_question_correct_" + category.Id, 0l);

            Stat stat = new Stat(App.getMyResources().getIdentifier(category.NameKey, "string", App.getContext().getPackageName()), R.string.totalQuestionsAnsweredNumber, categoryAnswersCorrect, categoryAnswersTotal);
            stat.setCategory(category.Id);
            _stats.add(stat);
            QuestionsCorrect.put(category.Id, categoryAnswersCorrect);
            QuestionsTotal.put(category.Id, categoryAnswersTotal);
        }
    }

    public ArrayList<Stat> getStatsArray() {
        return _stats;
    }
}
