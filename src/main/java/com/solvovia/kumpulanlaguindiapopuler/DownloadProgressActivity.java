/*
 * Lists the download queue's titles and shows the percent of the current download, both filled
 * from AudioDownloaderService broadcasts that the receiver registered in onCreate handles.
 * onCreate wires the list and registers the receiver, then starts the service with a state
 * request, so the screen fills without waiting for the next progress update. onDestroy unregisters
 * the receiver. A tap sends the service the row's position together with the Episode at that
 * position of the last queue received.
 */
package com.solvovia.kumpulanlaguindiapopuler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;
import com.solvovia.kumpulanlaguindiapopuler.services.AudioDownloaderService;

import java.util.ArrayList;

/**
 * Opened from the download notification: the queue's titles and the current percent, both taken
 * from AudioDownloaderService's broadcasts. A tap on a queued track cancels it.
 */
public class DownloadProgressActivity extends AppCompatActivity {
    /**
     * Last queue received; the adapter's rows hold its titles in the same order, so a row position
     * indexes this list.
     */
    private ArrayList<Episode> queue = new ArrayList<Episode>();
    private ArrayAdapter<String> adapter;
    private TextView percentView;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast may carry the queue, the percent or both; each part is handled on its
            // own, and a missing part leaves its view as it was.
            if (intent.hasExtra(IntentExtras.EXTRA_ITEM)) {
                queue = (ArrayList<Episode>) intent.getSerializableExtra(IntentExtras.EXTRA_ITEM);
                // Cleared before refilling so that no title from an earlier queue stays among the
                // rows.
                adapter.clear();
                for (Episode track : queue) {
                    adapter.add(track.getTitle());
                }
            }
            if (intent.hasExtra("PERCENT_KEY")) {
                // For example, PERCENT_KEY 42 shows "42 %".
                percentView.setText(intent.getIntExtra("PERCENT_KEY", 0) + " %");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_progress_layout);
        percentView = (TextView) findViewById(R.id.content);
        adapter = new ArrayAdapter<String>(this, R.layout.track_item_layout, R.id.title);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent cancel = new Intent(DownloadProgressActivity.this, AudioDownloaderService.class);
                cancel.putExtra("STOP_ID_KEY", position);
                cancel.putExtra(IntentExtras.EXTRA_ITEM, queue.get(position));
                startService(cancel);
            }
        });

        // Registered before the state request below goes out, so the service's answer to it has a
        // listener.
        registerReceiver(downloadReceiver,
                new IntentFilter("com.bk.lrandom.multilpodcast.audiodownloaderService"));
        // The service answers with the current percent and the queue.
        Intent request = new Intent(this, AudioDownloaderService.class);
        // A boolean under EXTRA_ITEM marks a state request, unlike the Episode that a tap puts
        // under the same key.
        request.putExtra(IntentExtras.EXTRA_ITEM, true);
        startService(request);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }
}
