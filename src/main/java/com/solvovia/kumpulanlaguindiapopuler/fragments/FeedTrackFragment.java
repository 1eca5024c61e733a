/*
 * Shows a list of tracks handed in through the fragment arguments, below a banner ad. There is no
 * database or background work: the list is filled directly in onCreateView.
 */
package com.solvovia.kumpulanlaguindiapopuler.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.utils.AdBannerHelper;
import com.solvovia.kumpulanlaguindiapopuler.utils.AppUtils;
import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;

import java.util.ArrayList;

public class FeedTrackFragment extends Fragment {
    ArrayList<Episode> tracks;      // Array list yang diterima dari argumen fragment
    ListView listView;
    private AdBannerHelper adHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_container_layout, container, false);

        adHelper = new AdBannerHelper(getContext());
        RelativeLayout relLayout = (RelativeLayout) view.findViewById(R.id.rel_banner);
        adHelper.loadBanner(relLayout);

        // With no arguments, listView is never looked up and only the banner appears.
        if (getArguments() != null) {
            // The argument must be a serializable ArrayList of Episode. The cast is unchecked, so
            // a wrong element type surfaces only when an element is used.
            tracks = (ArrayList<Episode>) getArguments().getSerializable(IntentExtras.EXTRA_FEED_TRACKS);

            listView = (ListView) view.findViewById(R.id.list);
            AppUtils.showTrackList(getActivity(), tracks, listView, R.layout.track_item_layout, adHelper);
        }

       return view;
    }
}
