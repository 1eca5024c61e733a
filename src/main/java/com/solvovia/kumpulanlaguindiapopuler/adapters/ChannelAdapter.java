/*
 * Adapter for Link lists: each row is inflated from the layout given at construction, or a
 * recycled row is reused, and only its title view is set, from the Link's title.
 */
package com.solvovia.kumpulanlaguindiapopuler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.models.Link;

import java.util.ArrayList;

/**
 * A row per album or song, showing its title in the layout's title view.
 */
public class ChannelAdapter extends ArrayAdapter<Link> {
    /**
     * Row layout; it must contain a TextView with id title, because getView casts that view.
     */
    private int layout;

    public ChannelAdapter(Context context, int layout, ArrayList<Link> links) {
        super(context, layout, links);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ((TextView) view.findViewById(R.id.title)).setText(getItem(position).getTitle());
        return view;
    }
}
