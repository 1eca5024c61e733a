package com.solvovia.kumpulanlaguindiapopuler.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvovia.kumpulanlaguindiapopuler.PlayerActivity;
import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class AppUtils {

    /**
     * Lists the tracks' titles; a tap opens PlayerActivity with the whole list and the tapped
     * position, through the banner helper's interstitial.
     */
    public static void showTrackList(final Activity activity, final ArrayList<Episode> tracks,
                                     ListView listView, int layout, final AdBannerHelper adHelper) {
        ArrayList<String> titles = new ArrayList<String>();
        for (Episode track : tracks) {
            titles.add(track.getTitle());
        }
        listView.setAdapter(new ArrayAdapter<String>(activity, layout, R.id.title, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, PlayerActivity.class);
                intent.putExtra(IntentExtras.EXTRA_PLAYLIST, tracks);
                intent.putExtra("keypos", position);
                adHelper.startActivity(intent);
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Percent of the track played, 0 to 100; 0 while the total is not known yet.
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * The inverse of getProgressPercentage: a percent of the track as milliseconds.
     */
    public static int progressToPosition(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }

    /**
     * Makes the folder under external storage when it is missing; false when it can't be made.
     */
    public static boolean isFolderReady(String folder) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The extension of the url's file name with its dot, e.g. ".mp3", or "" when it has none.
     */
    public static String getFileExtension(URL url) {
        String name = new File(url.getPath()).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
