/*
 * Feeds the expandable base with Podium rows and an optional trailing expand row, and forwards the
 * expand tap to the context. Each PodiumListItem gets the delegate once, when inflated, and a
 * podium on every bind.
 */
package com.synotor.moneyquiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.objects.ExpandObject;
import com.synotor.moneyquiz.objects.Podium;
import com.synotor.moneyquiz.objects.User;
import com.synotor.moneyquiz.views.list.PodiumListItem;

import java.util.ArrayList;

/**
 * One row per podium week, then a "load more" row while fewer than totalItems weeks are shown. The
 * rows report a tapped player to the context passed in themselves.
 */
public class PodiumListAdapter extends ExpandableListAdapter {

    public interface OnPodiumSelected {
        void onUserSelected(User user);
        void OnExpand();
    }

    private final OnPodiumSelected _delegate;

    public PodiumListAdapter(Context context, ArrayList<Podium> podiums, int totalItems) {
        super(context);
        // The context must implement OnPodiumSelected, or this cast throws when the adapter is
        // built.
        _delegate = (OnPodiumSelected) context;

        _items.addAll(podiums);
        // With 10 of 25 podiums loaded there are 11 rows, and the last is the expand row. With 25
        // of 25 there is no expand row.
        if (podiums.size() < totalItems) {
            _items.add(new ExpandObject());
        }
    }

    @Override
    protected void onExpand() {
        _delegate.OnExpand();
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        PodiumListItem podiumListItem = (PodiumListItem) convertView;
        // initViews runs once per row view, because it adds the view holders each time.
        if (podiumListItem == null) {
            podiumListItem = (PodiumListItem) LayoutInflater.from(_context).inflate(R.layout.item_podium, parent, false);
            podiumListItem.initViews();
            podiumListItem.setDelegate(_delegate);
        }
        podiumListItem.setPodium((Podium) _items.get(position));
        return podiumListItem;
    }
}
