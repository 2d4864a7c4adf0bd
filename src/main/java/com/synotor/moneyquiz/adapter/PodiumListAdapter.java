package com.synotor.moneyquiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.interfaces.ListItemObject;
import com.synotor.moneyquiz.objects.ExpandObject;
import com.synotor.moneyquiz.objects.Podium;
import com.synotor.moneyquiz.objects.User;
import com.synotor.moneyquiz.views.list.ExpandListItem;
import com.synotor.moneyquiz.views.list.PodiumListItem;

import java.util.ArrayList;

/**
 * One row per podium week, then a "load more" row while fewer than totalItems weeks are shown. The
 * rows report a tapped player to the context passed in themselves.
 */
public class PodiumListAdapter extends BaseAdapter {

    public interface OnPodiumSelected {
        void onUserSelected(User user);
        void OnExpand();
    }

    private static final int TYPE_PODIUM = 0;
    private static final int TYPE_EXPAND = 1;

    private final Context _context;
    private final OnPodiumSelected _delegate;
    private final ArrayList<ListItemObject> _items = new ArrayList<>();

    public PodiumListAdapter(Context context, ArrayList<Podium> podiums, int totalItems) {
        _context = context;
        _delegate = (OnPodiumSelected) context;

        _items.addAll(podiums);
        if (podiums.size() < totalItems) {
            _items.add(new ExpandObject());
        }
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
        return _items.get(position) instanceof ExpandObject ? TYPE_EXPAND : TYPE_PODIUM;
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
