/*
 * Backs a grid with the stats list as passed in. A StatListItem is inflated and set up only when
 * no recycled view is given, and every call binds the stat for its position. Tiles have no click
 * handling here.
 */
package com.synotor.moneyquiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.objects.Stat;
import com.synotor.moneyquiz.views.list.StatListItem;

import java.util.ArrayList;

/**
 * One statistics tile per category.
 */
public class StatsGridAdapter extends BaseAdapter {

    private final Context _context;
    private final ArrayList<Stat> _stats;

    public StatsGridAdapter(Context context, ArrayList<Stat> stats) {
        _context = context;
        _stats = stats;
    }

    @Override
    public int getCount() {
        return _stats.size();
    }

    @Override
    public Object getItem(int position) {
        return _stats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StatListItem statListItem = (StatListItem) convertView;
        if (statListItem == null) {
            statListItem = (StatListItem) LayoutInflater.from(_context).inflate(R.layout.item_stat, parent, false);
            // initViews runs only for new views; recycled tiles already have their views found and
            // just take the new stat.
            statListItem.initViews();
        }
        statListItem.setStat(_stats.get(position));
        return statListItem;
    }
}
