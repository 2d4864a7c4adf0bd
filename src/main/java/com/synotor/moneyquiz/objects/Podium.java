/*
 * Top-three ranking for one week, parsed from JSON into User objects that each carry their podium
 * score, with a localized label for the week.
 */
package com.synotor.moneyquiz.objects;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.interfaces.ListItemObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class Podium implements ListItemObject {
    /**
     * -1 means no week number was parsed; getWeek then shows the "this week" string.
     */
    int _week = -1;
    ArrayList<User> _users = new ArrayList<>();

    static public Podium initWithJSON(JSONObject json, long userId, ArrayList<Category> categories) {
        Podium podium = new Podium();

        try {
            podium._week = json.getInt("Week");

            podium._users = new ArrayList<User>();

            JSONObject ranking = json.getJSONObject("Ranking");
            // Ranking keys are the strings "1" to "3", and list index 0 holds first place. A parse
            // failure ends the loop but keeps the users already added.
            for (int i = 1; i <= 3; i++) {
                JSONObject userData = ranking.getJSONObject("" + i);

                long score = userData.getLong("Score");
                User user = User.initWithJSON(userData.getJSONObject("User"), userId, categories);
                user.setPodiumScore(score);

                podium._users.add(user);
            }
        } catch (Exception e) { e.printStackTrace(); }

        return podium;
    }

    public String getWeek() {
        String label;
        if (_week == -1) {
            label = App.getLocalizedString(R.string.thisWeek);
        } else {
            label = App.getLocalizedString(R.string.weekNumber, "" + _week);
        }
        return label;
    }

    /**
     * position is 0-based; asking past the users actually parsed throws IndexOutOfBoundsException.
     */
    public User getUser(int position) {
        return _users.get(position);
    }
}
