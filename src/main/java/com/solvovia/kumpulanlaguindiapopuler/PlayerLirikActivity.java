/*
 * Shows the lyrics page of the current song beside playback controls that drive a bound
 * AudioPlayerService. onCreate reads an optional playlist and index from the intent extras, loads
 * the lyrics HTML from assets, starts and binds the service, and wires the replay, previous and
 * next buttons. Once the connection arrives, onServiceConnected either hands the playlist to the
 * service or adopts the track the service already holds, and then calls updateUi. updateUi
 * rebuilds the bookmark and download action items from TrackDao state, reloads the lyrics and
 * starts progressUpdater. progressUpdater polls the service every 100 ms and calls updateUi again
 * whenever the service's playlist index changes. The option handlers write bookmark and download
 * state to the database and swap the matching menu ids, which onPrepareOptionsMenu then shows.
 */
package com.solvovia.kumpulanlaguindiapopuler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvovia.kumpulanlaguindiapopuler.utils.AdBannerHelper;
import com.solvovia.kumpulanlaguindiapopuler.utils.AppUtils;
import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;
import com.solvovia.kumpulanlaguindiapopuler.d.TrackDao;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;
import com.solvovia.kumpulanlaguindiapopuler.services.AudioDownloaderService;
import com.solvovia.kumpulanlaguindiapopuler.services.AudioPlayerService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The activity is the listener of its own seek bar, which updateUi registers, so dragging the bar
 * seeks the service through the three callbacks at the end of the class.
 */
public class PlayerLirikActivity extends ActionBarParentActivity implements SeekBar.OnSeekBarChangeListener {


    /**
     * Filled only by loadLyricsAsset; onCreate looks it up before its first load.
     */
    private WebView lyricsView;
    private AdBannerHelper bannerAds;

    /**
     * Shared by both loops in onPrepareOptionsMenu and reassigned before each loop, so it carries
     * nothing between calls.
     */
    private Iterator<Integer> menuIterator;

    /**
     * Only when true does updateUi add the download or remove item for the current track.
     */
    private boolean offlineEnabled = false;

    /**
     * Ids of the action items that onPrepareOptionsMenu makes visible. updateUi clears and refills
     * the set, and each option handler swaps one id for its counterpart. LinkedHashSet ignores a
     * duplicate add and keeps insertion order.
     */
    private LinkedHashSet<Integer> menuItems = new LinkedHashSet<Integer>();
    /**
     * Hidden before menuItems are shown, so an id present in both sets ends up visible.
     */
    private LinkedHashSet<Integer> hiddenMenuItems = new LinkedHashSet<Integer>();

    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected; the button
     * handlers that check it do nothing in between.
     */
    AudioPlayerService audioService;

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * progressUpdater may touch views directly.
     */
    Handler handler = new Handler();

    TextView durationView, elapsedTimeView;
    ImageButton playButton;

    SeekBar seekBar;

    Episode currentSong;

    /**
     * True when the intent carried extras. It decides whether onServiceConnected pushes the
     * playlist and whether onResume refreshes from the service.
     */
    Boolean fromPlaylist = false;

    /**
     * Set when the activity is recreated, e.g. after a rotation: a service that still holds a track
     * then goes on with it instead of restarting the passed playlist.
     */
    boolean recreated;

    /**
     * Reschedules itself every 100 ms through the handler; the seek bar touch callbacks and
     * onDestroy remove it. Duration and position go to formatTime, which reads them as milliseconds.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            seekBar.setSecondaryProgress(audioService.getBufferPercent());

            long fullTime = audioService.getDuration();
            long currentTime = audioService.getCurrentPosition();

            durationView.setText(formatTime(fullTime));
            elapsedTimeView.setText(formatTime(currentTime));

            int timePercentage = AppUtils.getProgressPercentage(currentTime,
                    fullTime);

            seekBar.setProgress(timePercentage);

            if (audioService != null) {
                ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loadingbar);
                playButton = (ImageButton) findViewById(R.id.status_bar_play);

                if (loadingBar != null && audioService.isLoading()) {
                    loadingBar.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                } else {
                    loadingBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }
                // equals compares the values; == on two Integer objects would compare references.
                // A different index means the service moved to another track, so the title, menu
                // and lyrics are rebuilt for it.
                Integer currentPlaylistPos = audioService.getCurrentIndex();

                if (audioService.isPlaying()) {
                    playButton.setImageResource(R.drawable.apollo_holo_dark_pause);
                } else {
                    playButton.setImageResource(R.drawable.apollo_holo_dark_play);
                }
                if (!currentPlaylistPos.equals(playlistPosition)) {
                    playlistPosition = currentPlaylistPos;
                    currentSong = audioService.getCurrentTrack();
                    updateUi();
                }
            }
            // The tick schedules the next one, so the loop runs until a removeCallbacks on the
            // handler.
            startProgressUpdates();
        }
    };
    /**
     * Mirrors the "is_replaying" preference and is passed to the service with setRepeat.
     */
    private Boolean replaying = false;
    /**
     * Taken from the intent extras and given to the service on connection; empty when the activity
     * opens without extras.
     */
    private ArrayList<Episode> playlist = new ArrayList<Episode>();

    /**
     * Index of the shown song. It is seeded from "keypos" and afterwards follows the service's
     * index, so progressUpdater can notice track changes.
     */
    private Integer playlistPosition = 0;


    /**
     * Asks the support action bar to rebuild its menu, which leads to onPrepareOptionsMenu reading
     * menuItems.
     */
    public void invalidateMenu(){
        supportInvalidateOptionsMenu ();
    }

    /**
     * Each caller in this class passes menuItems itself, so the assignment keeps the same set.
     */
    public void setMenuItems(LinkedHashSet<Integer> setMenuItems) {
        this.menuItems = setMenuItems;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away, not on unbind; clearing the reference
            // makes the null-checking buttons idle.
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding is asynchronous, so this is the first point where updateUi can use the
            // service. With playlist extras the activity pushes its playlist, position and replay
            // flag to the service; otherwise, or when recreated while the service holds a track, it
            // takes whatever track the service already holds.
            audioService = ((AudioPlayerService.LocalBinder) service).getService();

            // && binds tighter than ||, so this reads !fromPlaylist || (recreated && track !=
            // null). A first open with extras pushes the playlist. A rotation while the service
            // holds a track adopts that track instead.
            if (!fromPlaylist || recreated && audioService.getCurrentTrack() != null) {
                currentSong = audioService.getCurrentTrack();
            } else {
                audioService.playTrack(playlist, playlistPosition);
                audioService.setRepeat(replaying);
            }
            updateUi();

        }
    };

    /**
     * Splits milliseconds into two-digit fields and drops leftover milliseconds. For example,
     * 3725000 gives 1 h, 2 min and 5 s, so "01:02:05". 65000 gives "01:05", because the hours
     * field appears only when it is above zero.
     */
    public static String formatTime(long time) {
        // Include the hours placeholder if our time is including hours.
        StringBuffer timeBuf = new StringBuffer();

        int hours = (int) (time / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) ((time - (hours * DateUtils.HOUR_IN_MILLIS))
                / DateUtils.MINUTE_IN_MILLIS);
        int seconds = (int) (((time - (hours * DateUtils.HOUR_IN_MILLIS)) - (minutes * DateUtils.MINUTE_IN_MILLIS)) / DateUtils.SECOND_IN_MILLIS);

        if (hours > 0) {
            timeBuf.append(String.format("%02d", hours)).append(":");
        }
        timeBuf.append(String.format("%02d", minutes)).append(":")
                .append(String.format("%02d", seconds));

        return timeBuf.toString();
    }

    /**
     * The song's thumbnail URL value is used as the file name base under "Result/" in assets, with
     * ".html" appended. Lines are re-joined with "\n". Any failure, including a missing asset, is
     * only logged and leaves the view's earlier content.
     */
    private void loadLyricsAsset(String url) {

        try {
            InputStream is = getAssets().open("Result/"+url+".html");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append("\n");
            }
            reader.close();
            lyricsView.loadDataWithBaseURL(null,text.toString(),"text/html","UTF-8",null);
        } catch (Exception e) {
            Log.e("kkk", "Load assets/page.html", e);
        }
    }

    /**
     * Needs currentSong and audioService to be non-null. It is called from onServiceConnected,
     * from onResume and from progressUpdater on a track change. Each call reads the database
     * afresh and replaces the click and seek listeners.
     */
    private void updateUi() {

        // Drops the previous track's ids before the set is rebuilt for this one.
        if (menuItems.size() > 0) {
            menuItems.clear();
        }

        getSupportActionBar().setTitle(currentSong.getTitle().toUpperCase());

        // Opened per call and closed at the end, after the state lookups.
        TrackDao trackDataSource = new TrackDao(this);
        trackDataSource.open();

        // Bookmark state 1 offers the un-bookmark item; any other state offers the bookmark item.
        if (trackDataSource.hasBookmarkState(currentSong.getUrl(), 1)) {
            menuItems.add(R.id.btn_action_un_bookmark);
        } else {
            menuItems.add(R.id.btn_action_bookmark);
        }

        if (offlineEnabled) {
            if (trackDataSource.hasDownloadState(currentSong.getUrl(), 1)) {
                menuItems.add(R.id.btn_action_remove);
            } else {
                menuItems.add(R.id.btn_action_download);
            }
        }


        // Reloads the lyrics because a track change reaches this method too.
        loadLyricsAsset(currentSong.getThumbnailUrl());

        this.setMenuItems(menuItems);
        invalidateMenu();

        playButton = (ImageButton) findViewById(R.id.status_bar_play);
        seekBar = (SeekBar) findViewById(R.id.prgTrack);
        seekBar.setOnSeekBarChangeListener(this);


        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the service is still preparing, a tap toggles the play-when-ready flag
                // instead of pausing or resuming. The icon then shows the requested state.
                if (!audioService.isLoading()) {
                    if (audioService.isPlaying()) {
                        audioService.pause();
                        playButton.setImageResource(R.drawable.apollo_holo_dark_play);
                    } else {
                        audioService.play();
                        playButton.setImageResource(R.drawable.apollo_holo_dark_pause);
                    }
                } else {
                    if (audioService.isPlayWhenReady()) {
                        audioService.setPlayWhenReady(false);
                        playButton.setImageResource(R.drawable.apollo_holo_dark_play);
                    } else {
                        audioService.setPlayWhenReady(true);
                        playButton.setImageResource(R.drawable.apollo_holo_dark_pause);
                    }
                }
            }
        });

        // A track that is still loading counts as playing here, so the pause icon shows while it
        // prepares.
        if (audioService.isPlaying() || audioService.isLoading()) {
            playButton.setImageResource(R.drawable.apollo_holo_dark_pause);
        } else {
            playButton.setImageResource(R.drawable.apollo_holo_dark_play);
        }

        // progressUpdater calls updateUi on a track change, and that call lands here again;
        // startProgressUpdates keeps the pending ticks from stacking.
        startProgressUpdates();
        trackDataSource.close();
    }

    /**
     * Keeps a single pending tick, however often it is called.
     */
    public void startProgressUpdates() {
        // Dropping any queued tick first means repeated calls leave a single tick 100 ms ahead.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.playerlirik_activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        bannerAds = new AdBannerHelper(this);

        // Bound through the application context; audioService is only filled in later, in
        // onServiceConnected.
        // Started too, so that it keeps playing when onDestroy unbinds.
        Intent i = new Intent(getApplicationContext(), AudioPlayerService.class);
        // Started before it is bound, through the same intent.
        getApplicationContext().startService(i);
        getApplicationContext().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        // The system passes a non-null bundle only when it rebuilds the activity from saved state.
        recreated = savedInstanceState != null;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to false when the preference has never been written.
        replaying = settings.getBoolean("is_replaying", false);

        if (audioService != null) {
            audioService.setRepeat(replaying);
        }

        Bundle extras = getIntent().getExtras();

        // Any extras put the activity in playlist mode, reading the list from EXTRA_PLAYLIST and the
        // index from "keypos".
        if (extras != null) {
            fromPlaylist = true;
            // Unchecked cast of the serialized list; "keypos" must be a valid index into it, or
            // get throws.
            playlist = (ArrayList<Episode>) extras.getSerializable(IntentExtras.EXTRA_PLAYLIST);
            playlistPosition = extras.getInt("keypos");
            currentSong = playlist.get(playlistPosition);
            Log.i("kkkk",currentSong.getTitle());
            TrackDao trackDao = new TrackDao(this);
            trackDao.open();

            // Prefers the stored copy, which carries saved state such as bookmark, download state
            // and local path, over the one passed in the intent.
            if (trackDao.hasTrack(currentSong.getUrl())) {
                currentSong = trackDao.getTrack(currentSong.getUrl());
            }

            trackDao.close();
        }

        // Warns when the song is not in state 1, which is the state hasDownloadState checks for,
        // and no network is up. It only shows a toast and does not block playback.
        if (currentSong != null && (currentSong.getState() != 1 && !AppUtils.isNetworkAvailable(this))) {
            Toast.makeText(this, getResources().getString(R.string.open_network), Toast.LENGTH_SHORT).show();
        }


        lyricsView = (WebView)findViewById(R.id.webView);

        if (currentSong != null) {
            loadLyricsAsset(currentSong.getThumbnailUrl());
        }

        durationView = (TextView) findViewById(R.id.title_duration);
        elapsedTimeView = (TextView) findViewById(R.id.title_remain);

        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.rel_banner);
        // The banner goes into the rel_banner layout.
        bannerAds.loadBanner(adLayout);

        final ImageButton replayButton = (ImageButton) findViewById(R.id.btn_replay);

        if (replaying) {
            replayButton.setImageResource(R.drawable.apollo_holo_dark_replay_one);
        } else {
            replayButton.setImageResource(R.drawable.apollo_holo_dark_replay);
        }

        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                SharedPreferences.Editor editor = settings.edit();
                // Writes the negation of the current flag. commit saves synchronously, so the read
                // just after it sees the new value.
                editor.putBoolean("is_replaying",!replaying);
                editor.commit();

                // Reading back keeps the field equal to the stored value, which the replay icon
                // below reflects.
                replaying = settings.getBoolean("is_replaying", false);

                if(audioService != null){
                    audioService.setRepeat(replaying);
                }
                if (replaying) {
                    replayButton.setImageResource(R.drawable.apollo_holo_dark_replay_one);
                } else {
                    replayButton.setImageResource(R.drawable.apollo_holo_dark_replay);
                }
            }
        });

        ImageButton prevButton = (ImageButton) findViewById(R.id.status_bar_prev);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioService != null) {
                    // The index change is picked up by the next progressUpdater tick, which then
                    // calls updateUi.
                    audioService.playPrevious();
                }
            }
        });

        ImageButton nextButton = (ImageButton) findViewById(R.id.status_bar_next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioService != null) {
                    audioService.playNext();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so the activity's default back handling in onKeyDown does
        // not run here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling loop, which would otherwise keep reading the service and views after
        // destruction.
        handler.removeCallbacks(progressUpdater);
        // Unbinds through the application context, the same context that bound it in onCreate.
        getApplicationContext().unbindService(serviceConnection);
        Log.i("Destroy", "destroy");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("Pause", "pause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("Stop", "stop");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Destroy player", "start player");
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Only the non-playlist mode refreshes here, and only once connected; before the
        // connection exists, onServiceConnected does the first updateUi.
        if (!fromPlaylist) {
            if (audioService != null) {
                currentSong = audioService.getCurrentTrack();
                updateUi();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        TrackDao trackDao;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up starts HomeActivity instead of finishing this one.
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                break;

            case R.id.btn_action_bookmark:
                trackDao = new TrackDao(this);
                trackDao.open();

                // An unstored track is inserted with its progress field set to 1. A stored one
                // gets updateBookmark(1). Both paths then swap the item to un-bookmark.
                if (!trackDao.hasTrack(currentSong.getUrl())) {

                    currentSong.setProgress(1);
                    trackDao.insertTrack(currentSong);
                } else {
                    trackDao.updateBookmark(1, currentSong.getUrl());

                }

                // Update our state.

                menuItems.remove(R.id.btn_action_bookmark);
                // The set change has effect only after invalidateMenu triggers
                // onPrepareOptionsMenu.
                menuItems.add(R.id.btn_action_un_bookmark);

                // set action bar items.
                this.setMenuItems(menuItems);
                invalidateMenu();

                trackDao.close();
                break;

            case R.id.btn_action_un_bookmark:
                trackDao = new TrackDao(this);
                trackDao.open();

                // The mirror of the bookmark case with value 0: an insert with progress 0 or
                // updateBookmark(0), then a swap back to the bookmark item.
                if (!trackDao.hasTrack(currentSong.getUrl())) {

                    currentSong.setProgress(0);
                    trackDao.insertTrack(currentSong);

                } else {
                    trackDao.updateBookmark(0, currentSong.getUrl());

                }

                menuItems.remove(R.id.btn_action_un_bookmark);
                menuItems.add(R.id.btn_action_bookmark);

                this.setMenuItems(menuItems);
                invalidateMenu();
                trackDao.close();
                break;
            case R.id.btn_action_remove:
                trackDao = new TrackDao(this);
                trackDao.open();

                // Deletes the stored local file, ignoring any failure, and saves state 0. The menu
                // swaps to download even when the track was never stored.
                if (trackDao.hasTrack(currentSong.getUrl())) {
                    final Episode song = trackDao.getTrack(currentSong.getUrl());

                    try {
                        File file = new File(song.getLocalPath());
                        file.delete();
                    } catch (Exception e) {
                    }

                    song.setState(0);
                    trackDao.updateTrack(song, song.getUrl());
                    // Remove menu item - show downloadable.

                }

                menuItems.remove(R.id.btn_action_remove);
                menuItems.add(R.id.btn_action_download);

                this.setMenuItems(menuItems);
                invalidateMenu();

                trackDao.close();
                break;

            case R.id.btn_action_download:
                if (!AppUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, getResources().getString(R.string.open_network), Toast.LENGTH_SHORT).show();
                    break;
                }

                trackDao = new TrackDao(this);
                trackDao.open();
                // Starts the downloader only when the track is not already in state 1. The menu
                // shows remove at once, before the download finishes.
                if (!trackDao.hasDownloadState(currentSong.getUrl(), 1)) {
                    Intent downloadIntent = new Intent(this,
                            AudioDownloaderService.class);

                    downloadIntent.putExtra(IntentExtras.EXTRA_TRACK, currentSong);
                    startService(downloadIntent);

                }

                menuItems.remove(R.id.btn_action_download);
                menuItems.add(R.id.btn_action_remove);

                this.setMenuItems(menuItems);
                invalidateMenu();
                trackDao.close();
                break;
        }
        // Reached for every item, including the ones handled above, because each case only breaks.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the ids in hiddenMenuItems and then shows the ids in menuItems; ids in neither set
     * keep their current visibility.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!hiddenMenuItems.isEmpty()) {
            menuIterator = hiddenMenuItems.iterator();
            while (menuIterator.hasNext()) {
                MenuItem tmpItem = menu.findItem(menuIterator.next());
                tmpItem.setVisible(false);
            }
        }

        if (!menuItems.isEmpty()) {
            menuIterator = menuItems.iterator();
            while (menuIterator.hasNext()) {
                MenuItem tmpItem = menu.findItem(menuIterator.next());
                tmpItem.setVisible(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // fromUser filters out the setProgress calls from progressUpdater, which would otherwise
        // seek on every tick.
        if (audioService != null && fromUser) {
            audioService.seekTo(AppUtils.progressToPosition(progress, audioService.getDuration()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses polling during a drag so the updater does not move the thumb under the finger.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to where the drag ended, converted from seek bar progress against the service's
        // duration, then restarts polling.
        handler.removeCallbacks(progressUpdater);
        int totalDuration = audioService.getDuration();
        int currentDuration = AppUtils.progressToPosition(
                seekBar.getProgress(), totalDuration);
        audioService.seekTo(currentDuration);
        startProgressUpdates();
    }

}
