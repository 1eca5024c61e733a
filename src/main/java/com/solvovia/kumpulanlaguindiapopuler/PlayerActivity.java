/*
 * Plays a list of Episode tracks through the bound AudioPlayerService and shows their progress,
 * playback controls and bookmark and download actions. onCreate reads the playlist and start index
 * from the intent extras, starts and binds the service, and wires the repeat, previous and next
 * buttons; onServiceConnected then either adopts the service's current track or starts the
 * playlist, and calls updateTrackInfo. updateTrackInfo rebuilds the set of visible menu ids from
 * TrackDao state and starts progressUpdater, a 100 ms Handler loop that refreshes times, seek bar
 * and play or loading views, and reruns updateTrackInfo when the service moves to another index.
 * Seek-bar drags pause that loop and seek the service; menu actions write bookmark and download
 * state to the database and swap the visible menu ids.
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
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;
import com.solvovia.kumpulanlaguindiapopuler.d.TrackDao;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;
import com.solvovia.kumpulanlaguindiapopuler.services.AudioDownloaderService;
import com.solvovia.kumpulanlaguindiapopuler.services.AudioPlayerService;
import com.solvovia.kumpulanlaguindiapopuler.utils.AdBannerHelper;
import com.solvovia.kumpulanlaguindiapopuler.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class PlayerActivity extends ActionBarParentActivity implements
        SeekBar.OnSeekBarChangeListener {

    /**
     * Created on the main thread with the activity, so progressUpdater runs on the UI thread and
     * may touch views.
     */
    Handler handler = new Handler();
    ImageButton playButton;
    SeekBar seekBar;
    TextView elapsedTimeView;
    TextView durationView;
    /**
     * True when the intent carried extras; decides in onServiceConnected and onResume whether the
     * passed playlist or the service's own track is shown.
     */
    Boolean launchedWithList = false;
    /**
     * Set when the activity is recreated, e.g. after a rotation: a service that still holds a track
     * then goes on with it instead of restarting the passed playlist.
     */
    boolean recreated;
    private Boolean replaying = false;
    private ArrayList<Episode> playlist = new ArrayList<Episode>();
    /**
     * Index of the track on screen; progressUpdater compares it with the service's index to detect
     * a track change.
     */
    private Integer playlistPosition = 0;
    /**
     * Set in onServiceConnected and null until binding completes; updateTrackInfo dereferences it
     * unchecked, so it must only run after the connection.
     */
    AudioPlayerService playerService;
    private boolean downloadEnabled = false;
    /**
     * Ids of menu items to make visible, rebuilt by updateTrackInfo, swapped by the menu actions
     * and read by onPrepareOptionsMenu; the linked set keeps insertion order and ignores
     * duplicates.
     */
    private LinkedHashSet<Integer> menuItemIds = new LinkedHashSet<>();
    /**
     * Applied before menuItemIds in onPrepareOptionsMenu, so an id in both sets ends up visible.
     */
    private LinkedHashSet<Integer> hiddenMenuIds = new LinkedHashSet<>();
    private Iterator<Integer> menuIterator;
    private AdBannerHelper adManager;
    Episode currentTrack;

    /**
     * Splits milliseconds into hours, minutes and seconds with two-digit fields, adding the hour
     * field only from one hour up: 65000 gives "01:05", 3723000 gives "01:02:03".
     */
    public static String formatTime(long time) {
        StringBuffer buf = new StringBuffer();
        int hours = (int) (time / DateUtils.HOUR_IN_MILLIS);
        int remaining = (int) (time % DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) (remaining / DateUtils.MINUTE_IN_MILLIS);
        remaining = (int) (remaining % DateUtils.MINUTE_IN_MILLIS);
        int seconds = (int) (remaining / DateUtils.SECOND_IN_MILLIS);
        if (hours > 0) {
            buf.append(String.format("%02d", hours)).append(":");
        }
        buf.append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));
        return buf.toString();
    }

    private void updateTrackInfo() {
        // Cleared before rebuilding so actions belonging to the previous track don't carry over.
        if (menuItemIds.size() > 0)
            menuItemIds.clear();

        // show title
        getSupportActionBar().setTitle(currentTrack.getTitle().toUpperCase());
        // enable bookmark button
        TrackDao dao = new TrackDao(this);
        dao.open();
        // A bookmark state of 1 offers the un-bookmark action, anything else the bookmark action.
        Boolean isBookmarked = dao.hasBookmarkState(currentTrack.getUrl(), 1);
        // show actionbar button based on bookmark state
        if (isBookmarked) {
            menuItemIds.add(R.id.btn_action_un_bookmark);
        } else {
            menuItemIds.add(R.id.btn_action_bookmark);
        }

        // Download or remove actions are offered only when downloadEnabled is true; otherwise the
        // set holds just the bookmark id.
        if (downloadEnabled) {
            // enable download button
            Boolean isDownloaded = dao.hasDownloadState(currentTrack.getUrl(), 1);
            // show actionbar button based on download state
            if (isDownloaded) {
                menuItemIds.add(R.id.btn_action_remove);
            } else {
                menuItemIds.add(R.id.btn_action_download);
            }
        }

        // The same set object is passed back, so the field and this method keep referring to one
        // set.
        setMenuItemIds(menuItemIds);
        // call onPrepareMenuOption to show and hide menu button
        invalidateMenu();

        // setup progressbar listener
        playButton = (ImageButton) findViewById(R.id.status_bar_play);
        seekBar = (SeekBar) findViewById(R.id.prgTrack);
        seekBar.setOnSeekBarChangeListener(this);
        // setup play button
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While loading, the button toggles play-when-ready instead of play and pause, so
                // the choice takes effect once buffering ends.
                if (playerService.isLoading() == false) {
                    if (playerService.isPlaying()) {
                        playerService.pause();
                        playButton
                                .setImageResource(R.drawable.apollo_holo_dark_play);
                    } else {
                        playerService.play();
                        playButton
                                .setImageResource(R.drawable.apollo_holo_dark_pause);
                    }
                } else {
                    if (playerService.isPlayWhenReady()) {
                        playerService.setPlayWhenReady(false);
                        playButton
                                .setImageResource(R.drawable.apollo_holo_dark_play);
                    } else {
                        playerService.setPlayWhenReady(true);
                        playButton
                                .setImageResource(R.drawable.apollo_holo_dark_pause);
                    }
                }
            }
        });

        // Initial icon: pause while playing or loading, play otherwise.
        if (playerService.isPlaying() || playerService.isLoading()) {
            playButton.setImageResource(R.drawable.apollo_holo_dark_pause);
        } else {
            playButton.setImageResource(R.drawable.apollo_holo_dark_play);
        }
        startProgressUpdates();

        TextView content = (TextView) findViewById(R.id.content);
        String html = "<p>" + currentTrack.getTitle() + "</p>";
        // A placeholder length of 00:00 is shown until the first progressUpdater tick, about 100
        // ms later, writes the real duration.
        String htmlResult = html + "<b>" + "Length: " + "00" + ":"
                + "00" + " </b>";
        content.setText(Html.fromHtml(htmlResult));

        // close database
        dao.close();
    }

    public void invalidateMenu() {
        supportInvalidateOptionsMenu();
    }

    public void setMenuItemIds(LinkedHashSet<Integer> ids) {
        this.menuItemIds = ids;
    }

    /**
     * The first tick runs after 100 ms. progressUpdater then reposts itself every 100 ms until
     * removeCallbacks stops it.
     * A single tick is pending, however often this is called.
     */
    public void startProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 100);
    }


    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Secondary progress shows how much of the stream is buffered.
            seekBar.setSecondaryProgress(playerService.getBufferPercent());
            long totaltime = 0;
            long currentPosition = 0;

            totaltime = playerService.getDuration();
            currentPosition = playerService.getCurrentPosition();

            durationView.setText(formatTime(totaltime));
            elapsedTimeView.setText(formatTime(currentPosition));
            // Converts position and duration into the seek bar's value;
            // AppUtils.progressToPosition does the reverse when the user seeks.
            int progressVal = AppUtils.getProgressPercentage(currentPosition,
                    totaltime);
            seekBar.setProgress(progressVal);
            if (playerService != null) {
                ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loadingbar);
                playButton = (ImageButton) findViewById(R.id.status_bar_play);
                // The loading spinner takes the play button's place while the service is loading.
                if (loadingBar != null && playerService.isLoading()) {
                    loadingBar.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                } else {
                    loadingBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }
                TextView content = (TextView) findViewById(R.id.content);
                String html = "<p>" + currentTrack.getTitle().toUpperCase()
                        + "</p>";
                String htmlResult = html + "<b>" + "Length: "
                        + PlayerActivity.formatTime(totaltime)
                        + "</b>";
                content.setText(Html.fromHtml(htmlResult));
                Integer playPosition = playerService.getCurrentIndex();
                if (playerService.isPlaying()) {
                    playButton.setImageResource(R.drawable.apollo_holo_dark_pause);
                } else {
                    playButton.setImageResource(R.drawable.apollo_holo_dark_play);
                }
                // Boxed Integers are compared with equals, because == would compare identity and
                // fail for equal indexes outside the Integer cache, e.g. 200 versus 200.
                if (!playPosition.equals(playlistPosition)) {
                    playlistPosition = playPosition;
                    currentTrack = playerService.getCurrentTrack();
                    // updateTrackInfo posts a tick itself; the startProgressUpdates call below
                    // removes it and reposts, so one tick stays pending.
                    updateTrackInfo();
                }

            }

            startProgressUpdates();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called only when the service's connection is lost unexpectedly, not on
            // unbindService.
            playerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            playerService = ((AudioPlayerService.LocalBinder) service).getService();

            // A recreated activity keeps the service's track, if it has one.
            if (!launchedWithList || recreated && playerService.getCurrentTrack() != null) {
                currentTrack = playerService.getCurrentTrack();
            } else {
                // currentTrack keeps the one chosen in onCreate, the playlist entry or its stored
                // database copy.
                playerService.playTrack(playlist, playlistPosition);
                playerService.setRepeat(replaying);
            }
            // Runs only here and in onResume, once playerService is set, which updateTrackInfo
            // requires.
            updateTrackInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player_activity_layout);

        // Set custom actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        adManager = new AdBannerHelper(this);
        // bind audio service
        Intent serviceIntent = new Intent(getApplicationContext(),
                AudioPlayerService.class);
        // Bound through the application context, so the connection belongs to the application
        // rather than to this activity instance.
        // onDestroy unbinds it; started too, the service keeps playing then.
        getApplicationContext().startService(serviceIntent);
        // onServiceConnected arrives asynchronously after onCreate returns, so playerService is
        // still null for the rest of this method.
        getApplicationContext().bindService(serviceIntent,
                serviceConnection, Context.BIND_AUTO_CREATE);
        // Read later by onServiceConnected, so setting it after bindService is still in time.
        recreated = savedInstanceState != null;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // Repeat setting shared with the replay button through the default preferences; it
        // defaults to false.
        this.replaying = prefs.getBoolean("is_replaying", false);
        if (playerService != null) {
            playerService.setRepeat(this.replaying);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            launchedWithList = true;
            // The extras must hold EXTRA_PLAYLIST; a missing "keypos" gives position 0, which must
            // lie inside the playlist for the get below.
            playlist = (ArrayList<Episode>) extras
                    .getSerializable(IntentExtras.EXTRA_PLAYLIST);
            playlistPosition = extras.getInt("keypos");
            currentTrack = playlist.get(playlistPosition);
            Log.i("kkkk", currentTrack.getTitle());
            // check if track already exists in database
            TrackDao dao = new TrackDao(this);
            dao.open();
            Boolean isInDb = dao.hasTrack(currentTrack.getUrl());
            if (isInDb) {
                // The stored copy replaces the intent's copy, bringing the database's state and
                // local path.
                currentTrack = dao.getTrack(currentTrack.getUrl());
            }
            dao.close();
        }
        // Warns only when the track's state isn't 1 and no network is available.
        if (currentTrack != null
                && currentTrack.getState() != 1
                && !AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.open_network),
                    Toast.LENGTH_SHORT).show();
        }
        durationView = (TextView) findViewById(R.id.title_duration);
        elapsedTimeView = (TextView) findViewById(R.id.title_remain);
        RelativeLayout bannerLayout = (RelativeLayout) findViewById(R.id.rel_banner);
        adManager.loadBanner(bannerLayout);
        // setup repeat button
        final ImageButton replayButton = (ImageButton) findViewById(R.id.btn_replay);
        if (replaying) {
            replayButton
                    .setImageResource(R.drawable.apollo_holo_dark_replay_one);
        } else {
            replayButton.setImageResource(R.drawable.apollo_holo_dark_replay);
        }
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // commit writes synchronously, and the value is read back so replaying matches
                // what was stored.
                editor.putBoolean("is_replaying", !replaying);
                editor.commit();
                replaying = prefs.getBoolean("is_replaying", false);
                // Before binding completes the setting only lives in the preference;
                // onServiceConnected pushes it when it starts the playlist.
                if (playerService != null) {
                    playerService.setRepeat(replaying);
                }
                if (replaying) {
                    replayButton
                            .setImageResource(R.drawable.apollo_holo_dark_replay_one);
                } else {
                    replayButton
                            .setImageResource(R.drawable.apollo_holo_dark_replay);
                }
            }
        });

        ImageButton previousButton = (ImageButton) findViewById(R.id.status_bar_prev);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded because the buttons can be tapped before the service is bound.
                if (playerService != null) {
                    playerService.playPrevious();
                }
            }
        });

        ImageButton nextButton = (ImageButton) findViewById(R.id.status_bar_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    playerService.playNext();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loop first so progressUpdater stops reposting itself after the activity is
        // gone.
        handler.removeCallbacks(progressUpdater);
        // Unbinds from the application context the bind used; as the service was also started, it
        // keeps running.
        getApplicationContext().unbindService(serviceConnection);
        Log.i("Destroy", "destroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case android.R.id.home:
                // Home/up starts HomeActivity instead of finishing this one.
                Intent homeIntent = new Intent(this, HomeActivity.class);
                startActivity(homeIntent);
                break;
            case R.id.btn_action_bookmark:
                // add bookmark to database
                TrackDao dao = new TrackDao(this);
                dao.open();
                // A track not yet stored is inserted with progress set to 1; a stored one gets its
                // bookmark flag updated to 1.
                if (!dao.hasTrack(currentTrack.getUrl())) {

                    // set bookmarked and add to database
                    currentTrack.setProgress(1);
                    // save track to database
                    dao.insertTrack(currentTrack);

                } else {
                    // update database
                    dao.updateBookmark(1, currentTrack.getUrl());
                }
                // Swapping the ids makes the next onPrepareOptionsMenu show the opposite action.
                menuItemIds.remove(R.id.btn_action_bookmark);
                menuItemIds.add(R.id.btn_action_un_bookmark);
                setMenuItemIds(menuItemIds);
                invalidateMenu();
                dao.close();
                break;
            case R.id.btn_action_un_bookmark:
                // remove bookmark out of database
                dao = new TrackDao(this);
                dao.open();
                if (!dao.hasTrack(currentTrack.getUrl())) {

                    // set not bookmarked and add to database
                    currentTrack.setProgress(0);
                    // save track to database
                    dao.insertTrack(currentTrack);

                } else {
                    // update database
                    dao.updateBookmark(0, currentTrack.getUrl());
                }
                menuItemIds.remove(R.id.btn_action_un_bookmark);
                menuItemIds.add(R.id.btn_action_bookmark);
                setMenuItemIds(menuItemIds);
                invalidateMenu();
                dao.close();
                break;
            case R.id.btn_action_remove:
                // remove track from the local storage
                // make changes to the state of the track
                dao = new TrackDao(this);
                dao.open();
                // Only a stored track has a local path to delete.
                if (dao.hasTrack(currentTrack.getUrl())) {
                    Episode track = dao.getTrack(currentTrack.getUrl());
                    // delete file
                    try {
                        File downloadTrack = new File(track.getLocalPath());
                        // Any exception here, such as a NullPointerException from a null path, is
                        // swallowed and the state is still reset.
                        downloadTrack.delete();

                    } catch (Exception e) {
                    }

                    // update database state
                    track.setState(0);
                    dao.updateTrack(track, track.getUrl());
                }
                menuItemIds.remove(R.id.btn_action_remove);
                menuItemIds.add(R.id.btn_action_download);
                setMenuItemIds(menuItemIds);
                invalidateMenu();
                dao.close();
                break;
            case R.id.btn_action_download:
                if (AppUtils.isNetworkAvailable(this)) {
                    dao = new TrackDao(this);
                    dao.open();

                    // An already downloaded track starts no service, but the menu still switches
                    // to the remove action.
                    Boolean isDownloaded = dao.hasDownloadState(
                            this.currentTrack.getUrl(),
                            1);
                    // if track haven't been downloaded, start download service
                    if (!isDownloaded) {
                        // start service
                        Intent intent = new Intent(this,
                                AudioDownloaderService.class);
                        intent.putExtra(IntentExtras.EXTRA_TRACK,
                                this.currentTrack);
                        // The downloader gets the track as an extra; the menu swaps at once
                        // without waiting for the download.
                        startService(intent);
                    }
                    menuItemIds.remove(R.id.btn_action_download);
                    menuItemIds.add(R.id.btn_action_remove);
                    setMenuItemIds(menuItemIds);
                    invalidateMenu();
                    dao.close();
                } else {
                    // toast no open network
                    Toast.makeText(this, getResources().getString(R.string.open_network),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

        // Every item, handled above or not, is also passed to the parent.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("Pause", "pause");

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hidden ids are applied before shown ones, so the shown set wins on overlap.
        if (!this.hiddenMenuIds.isEmpty()) {
            menuIterator = hiddenMenuIds.iterator();
            while (menuIterator.hasNext()) {
                // findItem returns null for an id missing from the menu, so every stored id must
                // belong to the inflated menu.
                MenuItem i = menu.findItem(menuIterator.next());
                i.setVisible(false);
            }
        }

        if (!this.menuItemIds.isEmpty()) {
            menuIterator = menuItemIds.iterator();
            while (menuIterator.hasNext()) {
                MenuItem i = menu.findItem(menuIterator.next());
                i.setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user drags seek; setProgress calls from progressUpdater arrive with fromUser false.
        if (playerService != null && fromUser) {
            playerService.seekTo(AppUtils.progressToPosition(progress, playerService.getDuration()));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a launch without a playlist refreshes here; on the first resume the service is
        // usually not bound yet and onServiceConnected does the work.
        if (!launchedWithList && playerService != null) {
            currentTrack = playerService.getCurrentTrack();
            updateTrackInfo();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Destroy player", "start player");

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        handler.removeCallbacks(progressUpdater);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("Stop", "stop");

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // remove current message Handler and send the progress to service
        handler.removeCallbacks(progressUpdater);
        // Needs a bound service; the final position is sought once more on release, then the loop
        // restarts.
        int totalDuration = playerService.getDuration();
        int progressVal = AppUtils.progressToPosition(seekBar.getProgress(),
                totalDuration);
        playerService.seekTo(progressVal);
        // resume progressbar thread
        startProgressUpdates();
    }

}
