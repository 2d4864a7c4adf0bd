/*
 * A player parsed from server JSON, with scores, rank position, optional stats and achievements,
 * and a lazily computed level. The player's own record is flagged by comparing its id with the
 * given userId. Stats and level are created on first access, and the level comes from Score and
 * the stats' game count at that moment.
 */
package com.synotor.moneyquiz.objects;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.interfaces.ListItemObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class User implements ListItemObject {
    public long Id;
    /**
     * True when Id matches the userId passed to initWithJSON, or when Id is 0.
     */
    public boolean isSelf = false;
    public int Position;
    public String FacebookId;
    public String Name;
    public String Country;
    public long Score;
    public long PodiumScore;
    public long WeeklyScore;

    public ArrayList<Achievement> Achievements = new ArrayList<>();

    static public User initWithJSON(JSONObject json, long userId, ArrayList<Category> categories) {
        User user = new User();

        // Kept apart from the next block, so a bad id or idFacebook does not stop the name and
        // scores from being read. If this fails, Id stays 0, which later marks the user as self.
        try {
            user.Id = json.getLong("id");
            // The concatenation gives a String whatever JSON type idFacebook holds.
            user.FacebookId = "" + json.get("idFacebook");
        } catch (Exception e) {
            // Either id was found not to be a long or idFacebook couldn't be retrieved from the json.
        }

        // Keys are read in order; the first missing one skips every later assignment, including
        // isSelf, stats and achievements.
        try {
            user.Name = json.getString("Name");
            user.Country = json.getString("Country");
            user.Position = json.getInt("Position");
            user.Score = json.getLong("Score");

            user.WeeklyScore = json.getLong("ScoreWeekly");

            // For example, with userId 42 a record with id 42 is self, and so is any record whose
            // id was missing and stayed 0.
            user.isSelf = user.Id == userId || user.Id == 0;

            try {
                // A missing or malformed Stats object leaves _userStats null; getStats then
                // supplies an empty Stats.
                user._userStats = Stats.initWithJSON(json.getJSONObject("Stats"), categories);
            } catch (Exception e) { e.printStackTrace(); }

            if (json.has("Achievements")) user.buildAchievements(json.getJSONArray("Achievements"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return user;
    }

    // Used to init the user's achievements from json
    private void buildAchievements(JSONArray achievementsInJSON) {
        try {
            Achievements = App.DB().getAchievementsFromJSONArray(achievementsInJSON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Used to init this user's achievements from a string
    public void buildAchievements(String achievementsInString) {
        try {
            Achievements = App.DB().getAchievementsFromString(achievementsInString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPodiumScore(long score) {
        PodiumScore = score;
    }

    private Stats _userStats;
    /**
     * Creates an empty Stats on first call, with all counters 0 and empty maps, so callers never
     * get null.
     */
    public Stats getStats() {
        if (_userStats == null) _userStats = new Stats();
        return _userStats;
    }

    private LevelProgressContainer _levelProgressContainer;
    /**
     * Computed once and cached; later changes to Score or the stats do not update it.
     */
    public LevelProgressContainer getLevel() {
        if (_levelProgressContainer == null) {
            _levelProgressContainer = new LevelProgressContainer();
            _levelProgressContainer.calculate(Score, getStats().GamesTotal);
        }
        return _levelProgressContainer;
    }

    public class LevelProgressContainer {
        public int currentLevel;
        public int nextLevel;
        public long currentScore;
        public long previousLevelScore = 0;
        public long nextLevelScore;

        /**
         * The total is score plus 10000 per game played. The first i in 1..200 whose threshold
         * exceeds it sets currentLevel to i - 1. Example: score 50000 and 3 games give 80000;
         * level 2 needs 72000 and level 3 needs 156000, so currentLevel is 2, nextLevel 3,
         * previousLevelScore 72000 and nextLevelScore 156000.
         */
        public void calculate(long score, long games) {
            long calculatedScore = score + 10000 * games;

            // If the total reaches the level-200 threshold, the loop ends without assigning
            // anything and every field keeps its default of 0.
            for (int i = 1; i <= 200; i++) {
                long nextLevelScoreCandidate = scoreForLevel(i);

                if (nextLevelScoreCandidate > calculatedScore) {
                    currentLevel = i - 1;
                    currentScore = calculatedScore;
                    nextLevel = i;
                    nextLevelScore = nextLevelScoreCandidate;
                    // Level 1's threshold is 0, so only a negative total stops at i = 1; that
                    // gives currentLevel 0, a nextLevelScore raised from 0 to 1, and
                    // previousLevelScore left at 0.
                    if (nextLevelScore < 1) nextLevelScore = 1;
                    if (i > 1) {
                        previousLevelScore = scoreForLevel(currentLevel);
                    }
                    return;
                }
            }
        }

        /**
         * Points needed for a level: a quartic in the level times 1000. Level 1 gives 0, level 2
         * gives 72000 and level 3 gives 156000.
         */
        private long scoreForLevel(int level) {
            return (long) (Math.pow(level,4)+ 4*Math.pow(level,3) - 43*Math.pow(level,2) + 158*level-120) * 1000;
        }
    }
}
