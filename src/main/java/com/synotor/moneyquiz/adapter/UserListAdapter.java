package com.synotor.moneyquiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.RankingActivity;
import com.synotor.moneyquiz.interfaces.ListItemObject;
import com.synotor.moneyquiz.objects.ExpandObject;
import com.synotor.moneyquiz.objects.User;
import com.synotor.moneyquiz.views.list.ExpandListItem;
import com.synotor.moneyquiz.views.list.UserListItem;

import java.util.ArrayList;

/**
 * Ranking rows: the top users, a "load more" row while fewer than totalItems users are shown, then
 * the users around the player. The context passed in receives the taps.
 */
public class UserListAdapter extends BaseAdapter {

    public interface OnUserSelected {
        void onUserSelected(User user);
        void OnExpand();
    }

    private static final int TYPE_USER = 0;
    private static final int TYPE_EXPAND = 1;

    private final Context _context;
    private final OnUserSelected _delegate;
    private final RankingActivity.RankingType _rankingType;
    private final ArrayList<ListItemObject> _items = new ArrayList<>();

    public UserListAdapter(Context context, ArrayList<User> topUsers, ArrayList<User> restUsers, int totalItems, RankingActivity.RankingType rankingType) {
        _context = context;
        _delegate = (OnUserSelected) context;
        _rankingType = rankingType;

        // The next page extends the top list, so the "load more" row follows it.
        _items.addAll(topUsers);
        if (topUsers.size() + restUsers.size() < totalItems) {
            _items.add(new ExpandObject());
        }
        _items.addAll(restUsers);
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return _items.get(position) instanceof ExpandObject ? TYPE_EXPAND : TYPE_USER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_EXPAND) {
            ExpandListItem expandListItem = (ExpandListItem) convertView;
            if (expandListItem == null) {
                expandListItem = (ExpandListItem) LayoutInflater.from(_context).inflate(R.layout.item_expand, parent, false);
                expandListItem.initViews();
                expandListItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _delegate.OnExpand();
                    }
                });
            }
            return expandListItem;
        }

        UserListItem userListItem = (UserListItem) convertView;
        // initViews runs once per row view; recycled rows are only bound again.
        if (userListItem == null) {
            userListItem = (UserListItem) LayoutInflater.from(_context).inflate(R.layout.item_user, parent, false);
            userListItem.initViews();
            userListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _delegate.onUserSelected(((UserListItem) v).getUser());
                }
            });
        }
        userListItem.setUser((User) _items.get(position), _rankingType);
        return userListItem;
    }
}
