/*
 * Bound foreground service that plays a playlist of Episode items from their local paths with one
 * MediaPlayer. Clients bind through LocalBinder and call playTrack first, which sets the playlist
 * and index; playNext, playPrevious and onCompletion then move through it with wrap-around. Each
 * load runs reset, setDataSource and prepareAsync and sets loading, and onPrepared or onError
 * clears it. A RemoteViews notification started with startForeground sends prev, play, next and
 * close actions back to onStartCommand, and a phone-state receiver pauses during a call and plays
 * again when the line goes idle.
 */
package com.solvovia.kumpulanlaguindiapopuler.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solvovia.kumpulanlaguindiapopuler.PlayerLirikActivity;
import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.d.TrackDao;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;

import java.io.IOException;
import java.util.ArrayList;

public class AudioPlayerService extends Service implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Hands clients the service object itself, so they call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    MediaPlayer player;
    /**
     * True from prepareAsync until onPrepared or onError. While true, getDuration returns 0 and
     * next, previous and toggle are ignored.
     */
    boolean loading = false;
    /**
     * Read only by onPrepared: true makes a finished prepare start playback at once. Each load
     * sets it back to true.
     */
    boolean playWhenReady = true;
    Episode currentTrack;
    /**
     * The caller's list, held as given. playlist and currentIndex stay null until playTrack, so
     * next, previous and completion need playTrack to have run first.
     */
    ArrayList<Episode> playlist;
    Intent initIntent;

    private int bufferPercent;
    private Boolean repeat = false;

    private final String logTag = "NotificationService";
    Notification notification;
    NotificationManager notificationManager;

    /**
     * Registered for android.intent.action.PHONE_STATE in onCreate. Any state other than idle
     * (ringing or off-hook) pauses; idle calls play(), which starts the player whether or not it
     * was playing before the call.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                AudioPlayerService.this.play();
            } else {
                AudioPlayerService.this.pause();
            }
        }
    };

    /**
     * Builds the collapsed and expanded layouts with the same button intents and puts the service
     * in the foreground under id 111. currentTrack must be set, since its title is read. Calling
     * it again replaces the notification with fresh icons.
     */
    private void showNotification() {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar);
        RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);

        // showing default album image
        views.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        views.setViewVisibility(R.id.status_bar_album_art, View.GONE);
        bigViews.setImageViewBitmap(R.id.status_bar_album_art,
                AlbumArt.getAlbumArt(AudioPlayerService.this));

        Intent notificationIntent = new Intent(this, PlayerLirikActivity.class);
        notificationIntent.setAction("com.solvovia.kumpulanlaguindiapopuler.services.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // All four service intents use request code 0 but differ in action, and the action counts
        // when PendingIntents are compared, so each button keeps its own intent.
        Intent previousIntent = new Intent(this, AudioPlayerService.class);
        previousIntent.setAction("com.solvovia.kumpulanlaguindiapopuler.services.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, AudioPlayerService.class);
        playIntent.setAction("com.solvovia.kumpulanlaguindiapopuler.services.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, AudioPlayerService.class);
        nextIntent.setAction("com.solvovia.kumpulanlaguindiapopuler.services.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, AudioPlayerService.class);
        closeIntent
                .setAction("com.solvovia.kumpulanlaguindiapopuler.services.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

        views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

        views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

        views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        // While loading, the play button shows a plain circle; otherwise it shows pause when
        // playing and play when not.
        if (loading) {
            views.setImageViewResource(R.id.status_bar_play,
                    R.drawable.circle_bg_white);
            bigViews.setImageViewResource(R.id.status_bar_play,
                    R.drawable.circle_bg_white);
        } else {
            if (player != null && !loading) {
                if (player.isPlaying()) {
                    views.setImageViewResource(R.id.status_bar_play,
                            R.drawable.apollo_holo_dark_pause);
                    bigViews.setImageViewResource(R.id.status_bar_play,
                            R.drawable.apollo_holo_dark_pause);
                } else {
                    views.setImageViewResource(R.id.status_bar_play,
                            R.drawable.apollo_holo_dark_play);
                    bigViews.setImageViewResource(R.id.status_bar_play,
                            R.drawable.apollo_holo_dark_play);
                }
            }
        }

        views.setTextViewText(R.id.status_bar_track_name, currentTrack.getTitle());
        bigViews.setTextViewText(R.id.status_bar_track_name, currentTrack.getTitle());

        // The custom views, flags, icon and content intent are set on the built Notification
        // object itself, not through the builder.
        notification = new Notification.Builder(this).build();
        notification.contentView = views;
        notification.bigContentView = bigViews;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.drawable.ic_launcher;
        notification.contentIntent = pendingIntent;

        startForeground(111, notification);
    }

    public void seekTo(int position) {
        this.player.seekTo(position);
    }

    public void setRepeat(Boolean isRepeat) {
        this.repeat = isRepeat;
    }

    Integer currentIndex;

    /**
     * Takes the entry at currentIndex, then swaps in the stored copy from the database when one
     * exists for its url, which carries the downloaded localPath. Any exception, including a bad
     * index or path, is only logged.
     */
    public void playTrack(ArrayList<Episode> playlist, Integer currentIndex) {
        this.currentIndex = currentIndex;
        this.playlist = playlist;

        try {
            if (this.player != null) {
                this.currentTrack = playlist.get(this.currentIndex);

                TrackDao trackDao = new TrackDao(this);
                trackDao.open();
                if (trackDao.hasTrack(this.currentTrack.getUrl())) {
                    this.currentTrack = trackDao.getTrack(this.currentTrack.getUrl());
                }

                trackDao.close();

                bufferPercent = 0;
                // setDataSource needs a player in its idle state, which reset provides. loading is
                // set so the controls wait for onPrepared.
                this.player.reset();
                this.player.setDataSource(this.currentTrack.getLocalPath());
                this.player.setOnPreparedListener(this);
                this.player.prepareAsync();
                this.loading = true;
                this.playWhenReady = true;
                this.showNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOAD FILE", "ERROR");
        }

    }

    /**
     * Only changes whether the next onPrepared starts playback, and shows or hides the
     * notification; it does not pause a track that is already playing.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (!playWhenReady) {
            this.hideNotification();
        } else {
            this.showNotification();
        }

        this.playWhenReady = playWhenReady;
    }

    public Episode getCurrentTrack() {
        return this.currentTrack;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    /**
     * Pausing also leaves the foreground and removes the notification, unlike togglePlayPause,
     * which keeps it.
     */
    public void pause() {
        try {
            if (player.isPlaying()) {
                player.pause();
                this.hideNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Showing the notification again also returns the service to the foreground.
     */
    public void play() {
        try {
            if (player != null) {
                player.start();
                this.showNotification();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while a prepare is pending, and the player's duration otherwise.
     */
    public int getDuration() {
        if (!loading) {
            return player.getDuration();
        } else {
            return 0;
        }
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public boolean isLoading() {
        return this.loading;
    }

    public boolean isPlayWhenReady() {
        return this.playWhenReady;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Ignored while loading. Otherwise it flips the player and refreshes the notification so the
     * button icon matches the new state.
     */
    public void togglePlayPause() {
        if (!isLoading()) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            showNotification();
        }

    }

    /**
     * Wraps to the first entry: with 3 entries, index 2 goes to 3 and then to 0. Like playTrack,
     * it prefers the database copy of the track so the downloaded path is used.
     */
    public void playNext() {
        if (!isLoading()) {
            currentIndex++;
            if (currentIndex >= playlist.size()) {
                currentIndex = 0;
            }

            currentTrack = playlist.get(currentIndex);

            TrackDao trackDao = new TrackDao(AudioPlayerService.this);
            trackDao.open();
            if (trackDao.hasTrack(currentTrack.getUrl())) {
                currentTrack = trackDao.getTrack(currentTrack.getUrl());
            }

            trackDao.close();

            // If setDataSource throws, loading is never set and stays false, so the controls stay
            // usable and the notification is still shown below.
            try {
                bufferPercent = 0;
                player.reset();
                player.setDataSource(currentTrack.getLocalPath());
                player.setOnPreparedListener(AudioPlayerService.this);
                player.prepareAsync();
                loading = true;
                playWhenReady = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.showNotification();

        }
    }

    /**
     * Wraps to the last entry: with 3 entries, index 0 goes to -1 and then to 2.
     */
    public void playPrevious() {
        if (!isLoading()) {

            currentIndex--;
            if (currentIndex < 0) {
                currentIndex = playlist.size() - 1;
            }

            currentTrack = playlist.get(currentIndex);

            TrackDao trackDao = new TrackDao(AudioPlayerService.this);
            trackDao.open();
            if (trackDao.hasTrack(currentTrack.getUrl())) {
                currentTrack = trackDao.getTrack(currentTrack.getUrl());
            }

            trackDao.close();

            try {
                bufferPercent = 0;
                player.reset();
                player.setDataSource(currentTrack.getLocalPath());
                player.setOnPreparedListener(AudioPlayerService.this);
                player.prepareAsync();
                loading = true;
                playWhenReady = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.showNotification();
        }
    }

    public void hideNotification() {
        stopForeground(true);
    }

    public Integer getCurrentIndex() {
        return currentIndex;
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    /**
     * With repeat set, the same track restarts from 0 without a reload. Otherwise it moves on like
     * playNext but skips the database lookup, so the path comes from the playlist entry as given,
     * and the notification is not refreshed.
     */
    @Override
    public void onCompletion(MediaPlayer _player) {
        if (repeat) {
            _player.seekTo(0);
            _player.start();
        } else {
            currentIndex++;

            if (currentIndex >= playlist.size()) {
                currentIndex = 0;
            }

            currentTrack = playlist.get(currentIndex);

            try {
                bufferPercent = 0;
                player.reset();
                player.setDataSource(currentTrack.getLocalPath());
                player.setOnPreparedListener(AudioPlayerService.this);
                player.prepareAsync();
                loading = true;
                playWhenReady = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The single MediaPlayer lives as long as the service; every load reuses it through reset. The
     * prepared listener is attached by each load rather than here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnErrorListener(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        initIntent = new Intent(
                "com.solvovia.kumpulanlaguindiapopuler.services.init");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(phoneStateReceiver, intentFilter);

    }

    /**
     * The player calls are wrapped so an exception from them still lets the receiver be
     * unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        } catch (Exception e) {
        }
        this.unregisterReceiver(phoneStateReceiver);
        Log.i("DESTROY SERVICE", "destroy");
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion.
     * Loading ends, so that next, previous and toggle work again.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        loading = false;
        return true;
    }

    /**
     * Starts only when playWhenReady is set. Either way loading ends, so the controls work again.
     */
    @Override
    public void onPrepared(MediaPlayer _player) {
        loading = false;
        if (playWhenReady) {
            try {
                player.start();
                this.showNotification();

            } catch (Exception e) {
                Log.i("cannot", "fuck");
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent, and the players start the service with no action.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        // Every action but startforeground comes from a notification button built in
        // showNotification; startforeground only shows the notification.
        if (intent.getAction().equals(
                "com.solvovia.kumpulanlaguindiapopuler.services.startforeground")) {
            this.showNotification();
        } else if (intent.getAction().equals(
                "com.solvovia.kumpulanlaguindiapopuler.services.prev")) {
            Log.i(logTag, "Clicked Previous");
            playPrevious();
        } else if (intent.getAction().equals(
                "com.solvovia.kumpulanlaguindiapopuler.services.play")) {
            Log.i(logTag, "Clicked Play");
            togglePlayPause();
        } else if (intent.getAction().equals(
                "com.solvovia.kumpulanlaguindiapopuler.services.next")) {
            Log.i(logTag, "Clicked Next");
            playNext();
        } else if (intent.getAction().equals(
                "com.solvovia.kumpulanlaguindiapopuler.services.stopforeground")) {
            Log.i(logTag, "Received Stop Foreground Intent");
            // stopSelf ends the service only after every bound client has unbound; until then it
            // stays alive, paused and without its notification.
            pause();
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }
}
