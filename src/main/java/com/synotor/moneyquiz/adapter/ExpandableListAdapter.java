/*
 * Subclasses fill _items and supply getItemView for normal rows. This class answers the count and
 * item queries and builds the expand row itself. getViewTypeCount and getItemViewType make the
 * list recycle the two kinds of row separately. A tap on the expand row calls onExpand, which each
 * subclass forwards to its delegate.
 */
package com.synotor.moneyquiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.interfaces.ListItemObject;
import com.synotor.moneyquiz.objects.ExpandObject;
import com.synotor.moneyquiz.views.list.ExpandListItem;

import java.util.ArrayList;

/**
 * Ranking rows with a "load more" row (an ExpandObject) among them; a tap on that row asks for the
 * next page through onExpand.
 */
abstract class ExpandableListAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EXPAND = 1;

    protected final Context _context;
    protected final ArrayList<ListItemObject> _items = new ArrayList<>();

    ExpandableListAdapter(Context context) {
        _context = context;
    }

    protected abstract void onExpand();

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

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
        // getItemViewType must return values below this count; here those values are 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return _items.get(position) instanceof ExpandObject ? TYPE_EXPAND : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_ITEM) {
            return getItemView(position, convertView, parent);
        }

        // The cast holds because the list hands back only views of the same type, so a recycled
        // view here is always an expand row.
        ExpandListItem expandListItem = (ExpandListItem) convertView;
        if (expandListItem == null) {
            expandListItem = (ExpandListItem) LayoutInflater.from(_context).inflate(R.layout.item_expand, parent, false);
            expandListItem.initViews();
            expandListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onExpand();
                }
            });
        }
        // The expand row carries no data, so a recycled one is returned as it is, without binding.
        return expandListItem;
    }
}
