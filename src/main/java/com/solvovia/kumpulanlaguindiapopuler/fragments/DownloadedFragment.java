/*
 * Shows the tracks marked as downloaded in the local database, with an empty-list message and a
 * banner ad. LoadDownloadsTask runs getDownloadedTracks on a worker thread and stores the result
 * in tracks. onPostExecute then passes them to AppUtils.showTrackList on the UI thread, using the
 * activity saved in onAttach.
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

public class DownloadedFragment extends Fragment {
    private ArrayList<Episode> tracks;
    ListView listView;
    TextView emptyView;
    private Context context;
    private AdBannerHelper adHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity kept here opens TrackDao off the UI thread and is cast back to Activity in
        // showTracks.
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_container_layout, null);
        adHelper = new AdBannerHelper(getContext());

        listView = (ListView) view.findViewById(R.id.list);

        emptyView = (TextView) view.findViewById(R.id.emptyElementBookmark);
        emptyView.setText("Belum ada terdownload");   //empty view
        // Shown while no adapter is set and whenever the loaded list is empty.
        listView.setEmptyView(emptyView);

        RelativeLayout relAd = (RelativeLayout) view.findViewById(R.id.rel_banner);
        adHelper.loadBanner(relAd);

        new LoadDownloadsTask().execute("");

        return view;
    }

    // AsyncTask
    private class LoadDownloadsTask extends AsyncTask<String, Void, String> {
        /**
         * Opens and closes its own DAO, so each run holds the database only for the one query of
         * rows with _downloaded = 1.
         */
        protected String loadTracks(String... urls) {
            TrackDao trackDao = new TrackDao(context);
            trackDao.open();
            tracks = trackDao.getDownloadedTracks();
            trackDao.close();
            return "Executed";
        }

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
