/*
 * Shows the bookmarked tracks from the local database in a list under a banner ad. onCreateView
 * builds the list, empty view and banner, then starts LoadBookmarksTask. That task queries
 * TrackDao on a worker thread into the tracks field and passes them, on the UI thread, to
 * AppUtils.showTrackList. The context saved in onAttach is the activity; the task opens the
 * database with it and casts it back to Activity.
 */
package com.solvovia.kumpulanlaguindiapopuler.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.utils.AdBannerHelper;
import com.solvovia.kumpulanlaguindiapopuler.utils.AppUtils;
import com.solvovia.kumpulanlaguindiapopuler.d.TrackDao;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;

import java.util.ArrayList;

public class BookmarkedFragment extends Fragment {
    private ArrayList<Episode> tracks;
    ListView listView;
    TextView emptyView;
    private Context context;
    private AdBannerHelper adHelper;

    public static final BookmarkedFragment newInstance() {
        BookmarkedFragment fragment = new BookmarkedFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the background task, which opens TrackDao and shows the list with it.
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.listview_container_layout, null);

        adHelper = new AdBannerHelper(getContext());

        listView = (ListView) view.findViewById(R.id.list);

        emptyView = (TextView) view.findViewById(R.id.emptyElementBookmark);
        emptyView.setText("Belum ada bookmark");   //empty view
        // Until the task sets an adapter the list has none, so this text is what shows while
        // loading and when no rows come back.
        listView.setEmptyView(emptyView);

        RelativeLayout relLayout = (RelativeLayout) view.findViewById(R.id.rel_banner);
        adHelper.loadBanner(relLayout);

        new LoadBookmarksTask().execute("");
        return view;
    }

    // AsyncTask
    private class LoadBookmarksTask extends AsyncTask<String, Void, String> {
        /**
         * Runs in doInBackground, off the UI thread. The DAO is opened and closed within this one
         * call, so no database stays open once the list is shown.
         */
        protected String loadTracks(String... urls) {
            TrackDao trackDao = new TrackDao(context);
            trackDao.open();
            tracks = trackDao.getBookmarkedTracks();
            trackDao.close();
            return "Executed";
        }

        /**
         * Runs in onPostExecute on the UI thread, after tracks was assigned on the worker thread,
         * so the list gets the full query result.
         */
        protected void showTracks(String result) {
            AppUtils.showTrackList((Activity) context, tracks, listView, R.layout.track_item_layout, adHelper);
        }

        @Override
        protected String doInBackground(String... params) {
            return loadTracks(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showTracks(result);
        }

    }

}
