/*
 * Adapter for the navigation drawer's DrawerItem rows. Each row is inflated from
 * drawer_item_layout or taken from a recycled row, then gets the item's icon resource in its icon
 * view and the item's title in its title view.
 */
package com.solvovia.kumpulanlaguindiapopuler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.models.DrawerItem;

import java.util.ArrayList;

/**
 * Shows each drawer row with its icon and title.
 */
public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        super(context, R.layout.drawer_item_layout, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both of its views are set again below, so nothing of
        // an earlier item stays.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.drawer_item_layout, parent, false);
        DrawerItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(item.getIcon());
        ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
        return view;
    }
}
