/*
 * Lists song entries from a bundled raw resource. A tap opens PlayerLirikActivity with the whole
 * list as a playlist and the tapped index. LoadLyricsTask parses the resource into channels off
 * the UI thread, then binds a ChannelAdapter and installs the click listener. toTracks turns those
 * Links into Episodes only at click time. The activity saved in onAttach is the context for both
 * the resource read and the launched intent.
 */
package com.solvovia.kumpulanlaguindiapopuler.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solvovia.kumpulanlaguindiapopuler.PlayerLirikActivity;
import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.adapters.ChannelAdapter;
import com.solvovia.kumpulanlaguindiapopuler.utils.AdBannerHelper;
import com.solvovia.kumpulanlaguindiapopuler.utils.ChannelParser;
import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;
import com.solvovia.kumpulanlaguindiapopuler.models.Link;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LirikListFragment extends Fragment {
    private ArrayList<Link> channels;
    private ListView listView;
    private Context context;
    private AdBannerHelper adHelper;


    // helper function to convert array of channels to array of tracks
    private ArrayList<Episode> toTracks(List<Link> arrayChannel) {
        ArrayList<Episode> tracks = new ArrayList<Episode>();
        for (int i = 0; i < arrayChannel.size(); i++) {
            Episode track = new Episode();
            Link channel = arrayChannel.get(i);

            // Ids follow list order, so for three links they are 0, 1 and 2, matching the adapter
            // position sent as keypos.
            track.setId(i);
            track.setTitle(channel.getTitle());
            track.setArtist(channel.getAuthor());
            // url and localPath both take the link's URL. thumbnailUrl takes the title, the value
            // TrackDao stores as content.
            track.setUrl(channel.getUrl());
            track.setLocalPath(channel.getUrl());
            track.setThumbnailUrl(channel.getTitle());

            tracks.add(track);
        }
        return tracks;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_container_layout, container, false);
        adHelper = new AdBannerHelper(getContext());

        RelativeLayout relBanner = (RelativeLayout) view.findViewById(R.id.rel_banner);
        adHelper.loadBanner(relBanner);
        listView = (ListView) view.findViewById(R.id.list);
        new LoadLyricsTask().execute("");
        return view;
    }


    // AsyncTask
    private class LoadLyricsTask extends AsyncTask<String, Void, String> {
        protected String loadChannels(String... urls) {
            InputStream inputStream = context.getResources().openRawResource(R.raw.lirikchannel);
            // channels is assigned on the worker thread and read in showChannels on the UI thread.
            // The context kept in onAttach serves here, since the fragment may be detached by now.
            channels = ChannelParser.parse(inputStream);
            return "Executed";
        }

        protected void showChannels(String result) {
            // The adapter and listener are attached only after parsing, so a tap before then has
            // no handler.
            ChannelAdapter adapter = new ChannelAdapter(context, R.layout.channel_item_layout, channels);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // open the lyrics player at the selected position
                    ArrayList<Episode> tracks = toTracks(channels);

                    // The whole list is converted on each tap, so the player gets every entry, not
                    // just the chosen one. For example, tapping the third of five rows sends five
                    // tracks with keypos 2.
                    Bundle intentBundle = new Bundle();
                    intentBundle.putSerializable(IntentExtras.EXTRA_PLAYLIST, tracks);

                    Intent intent = new Intent(context,PlayerLirikActivity.class);
                    intent.putExtras(intentBundle);
                    intent.putExtra("keypos", position);
                    // With NEW_TASK, CLEAR_TASK clears any existing task that would hold the
                    // player before starting it, so it becomes that task's root.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    adHelper.startActivity(intent);
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            return loadChannels(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showChannels(result);
        }

    }

}
