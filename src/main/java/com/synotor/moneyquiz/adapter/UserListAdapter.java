/*
 * Feeds the expandable base with User rows and at most one expand row, and passes the ranking type
 * along with every row bind. Row clicks and the expand tap go to the context, which must implement
 * OnUserSelected.
 */
package com.synotor.moneyquiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.RankingActivity;
import com.synotor.moneyquiz.objects.ExpandObject;
import com.synotor.moneyquiz.objects.User;
import com.synotor.moneyquiz.views.list.UserListItem;

import java.util.ArrayList;

/**
 * Ranking rows: the top users, a "load more" row while fewer than totalItems users are shown, then
 * the users around the player. The context passed in receives the taps.
 */
public class UserListAdapter extends ExpandableListAdapter {

    public interface OnUserSelected {
        void onUserSelected(User user);
        void OnExpand();
    }

    private final OnUserSelected _delegate;
    private final RankingActivity.RankingType _rankingType;

    public UserListAdapter(Context context, ArrayList<User> topUsers, ArrayList<User> restUsers, int totalItems, RankingActivity.RankingType rankingType) {
        super(context);
        // Throws ClassCastException here when the context does not implement OnUserSelected.
        _delegate = (OnUserSelected) context;
        _rankingType = rankingType;

        // The next page extends the top list, so the "load more" row follows it.
        _items.addAll(topUsers);
        // With 20 top users, 5 around the player and 100 in all, the rows are 20 users, the expand
        // row, then 5 users: 26 rows. Once the shown users reach totalItems, no expand row is
        // added.
        if (topUsers.size() + restUsers.size() < totalItems) {
            _items.add(new ExpandObject());
        }
        _items.addAll(restUsers);
    }

    @Override
    protected void onExpand() {
        _delegate.OnExpand();
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        UserListItem userListItem = (UserListItem) convertView;
        // initViews runs once per row view; recycled rows are only bound again.
        if (userListItem == null) {
            userListItem = (UserListItem) LayoutInflater.from(_context).inflate(R.layout.item_user, parent, false);
            userListItem.initViews();
            userListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user is read from the tapped row, so a recycled row reports the user it
                    // shows now.
                    _delegate.onUserSelected(((UserListItem) v).getUser());
                }
            });
        }
        userListItem.setUser((User) _items.get(position), _rankingType);
        return userListItem;
    }
}
