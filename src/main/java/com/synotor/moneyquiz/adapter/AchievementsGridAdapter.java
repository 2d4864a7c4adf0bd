/*
 * Backs a grid with the list passed in, which is kept by reference, not copied. getView inflates
 * an AchievementListItem only when no recycled view is given, sets up its views and click listener
 * once, and then binds the achievement for the position. Taps go to the context, which must
 * implement OnAchievementSelected.
 */
package com.synotor.moneyquiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.objects.Achievement;
import com.synotor.moneyquiz.views.list.AchievementListItem;

import java.util.ArrayList;

/**
 * One tile per achievement. A tap is reported to the context passed in.
 */
public class AchievementsGridAdapter extends BaseAdapter {

    public interface OnAchievementSelected {
        void onAchievementSelected(Achievement achievement);
    }

    private final Context _context;
    private final OnAchievementSelected _delegate;
    private final ArrayList<Achievement> _achievements;

    public AchievementsGridAdapter(Context context, ArrayList<Achievement> achievements) {
        _context = context;
        // The cast throws ClassCastException during construction when the context does not
        // implement OnAchievementSelected.
        _delegate = (OnAchievementSelected) context;
        _achievements = achievements;
    }

    @Override
    public int getCount() {
        return _achievements.size();
    }

    @Override
    public Object getItem(int position) {
        return _achievements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AchievementListItem achievementListItem = (AchievementListItem) convertView;
        if (achievementListItem == null) {
            achievementListItem = (AchievementListItem) LayoutInflater.from(_context).inflate(R.layout.item_achievement, parent, false);
            achievementListItem.initViews();
            achievementListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The achievement is read from the tapped view, not captured when the listener
                    // is made, so a recycled tile reports the achievement it was bound to last.
                    _delegate.onAchievementSelected(((AchievementListItem) v).getAchievement());
                }
            });
        }
        achievementListItem.setAchievement(_achievements.get(position));
        return achievementListItem;
    }
}
