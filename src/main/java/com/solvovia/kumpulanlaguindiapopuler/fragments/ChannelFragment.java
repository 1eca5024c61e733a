/*
 * Lists the channels read from a bundled raw resource and opens a channel screen when one is
 * tapped, with a banner ad above. onCreateView inflates the layout, loads the banner and starts
 * LoadChannelsTask. The task parses the resource into the channels field on a worker thread, then
 * on the UI thread binds it to a ChannelAdapter and installs the click listener. The listener
 * reads the same channels list, so click positions match the adapter's rows.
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

import com.solvovia.kumpulanlaguindiapopuler.ActivityMp3Channel;
import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.adapters.ChannelAdapter;
import com.solvovia.kumpulanlaguindiapopuler.utils.AdBannerHelper;
import com.solvovia.kumpulanlaguindiapopuler.utils.ChannelParser;
import com.solvovia.kumpulanlaguindiapopuler.models.Link;

import java.io.InputStream;
import java.util.ArrayList;

public class ChannelFragment extends Fragment {

    private ArrayList<Link> channels;
    ListView listView;
    private Context context;
    private AdBannerHelper adHelper;


    public static final ChannelFragment newInstance() {
        ChannelFragment fragment = new ChannelFragment();
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against container with attachToParent false, so layout params come from the
        // parent while the fragment manager attaches the view itself.
        View view = inflater.inflate(R.layout.listview_container_layout, container, false);
        adHelper = new AdBannerHelper(getContext());

        RelativeLayout relAd = (RelativeLayout) view.findViewById(R.id.rel_banner);
        adHelper.loadBanner(relAd);

        listView = (ListView) view.findViewById(R.id.list);
        new LoadChannelsTask().execute("");

        return view;
    }


    // AsyncTask
    private class LoadChannelsTask extends AsyncTask<String, Void, String> {
        protected String loadChannels(String... urls) {
            // Runs in doInBackground, so it reads through the context kept in onAttach: the
            // fragment may be detached by now.
            InputStream inputStream = context.getResources().openRawResource(R.raw.channel);

           channels = ChannelParser.parse(inputStream);

            return "Executed";
        }

        protected void showChannels(String result) {

            // Set only after parsing finishes. Before that the list has no adapter and no click
            // listener, so taps do nothing.
            ChannelAdapter adapter = new ChannelAdapter(context, R.layout.channel_item_layout, channels);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Position indexes channels directly because the adapter was built from the
                    // same list. The extra under "key" is a two-item array, title first and URL
                    // second, and must be read in that order.
                    String[] details = new String[] {channels.get(position).getTitle(), channels.get(position).getUrl()};

                    Intent intent = new Intent(getContext(), ActivityMp3Channel.class);
                    intent.putExtra("key", details);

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
