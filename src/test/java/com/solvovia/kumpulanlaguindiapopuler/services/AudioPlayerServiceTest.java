/*
 * Tests AudioPlayerService directly through a ServiceController. setUp registers three one-minute
 * tracks with ShadowMediaPlayer and creates the service without binding to it. The tests call
 * playTrack, playNext, playPrevious and setRepeat, fire the shadow player's completion and error
 * listeners, send action Intents and phone-state broadcasts. They then check the current index,
 * isPlaying, the player's data source and the foreground notification.
 */
package com.solvovia.kumpulanlaguindiapopuler.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvovia.kumpulanlaguindiapopuler.Host;
import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {
    /**
     * send appends a short name such as "next" or "play" to this prefix to form the action.
     */
    static final String ACTION = "com.solvovia.kumpulanlaguindiapopuler.services.";
    ServiceController<AudioPlayerService> controller;
    AudioPlayerService service;
    ArrayList<Episode> playlist = new ArrayList<>();

    @Before
    public void setUp() {
        for (String name : new String[] {"Satu", "Dua", "Tiga"}) {
            Episode track = new Episode();
            track.setTitle(name);
            track.setUrl("https://example.com/" + name + ".mp3");
            track.setLocalPath(track.getUrl());
            playlist.add(track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getUrl()),
                    new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
        controller = Robolectric.buildService(AudioPlayerService.class).create();
        service = controller.get();
    }

    void send(String action) {
        // Each send reuses start id 1, then waits so the action's effects settle.
        controller.withIntent(new Intent(ACTION + action)).startCommand(0, 1);
        Host.idle(50);
    }

    String notifiedTitle() {
        // Inflates the last foreground notification's RemoteViews into a throwaway FrameLayout to
        // read the track name text.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        return ((TextView) notification.contentView.apply(RuntimeEnvironment.getApplication(), parent)
                .findViewById(R.id.status_bar_track_name)).getText().toString();
    }

    @Test
    public void nextAndPreviousWrapAtTheEnds() {
        // Index 2 is the last track: next wraps to 0, and previous wraps back to 2.
        service.playTrack(playlist, 2);
        Host.idle(50);
        service.playNext();
        Host.idle(50);
        assertEquals(0, (int) service.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.playPrevious();
        Host.idle(50);
        assertEquals(2, (int) service.getCurrentIndex());
        // Checks that the player's data source changed too, not only the index.
        assertEquals(DataSource.toDataSource("https://example.com/Tiga.mp3"),
                shadowOf(service.player).getDataSource());
    }

    @Test
    public void completionRepeatsOrAdvances() {
        service.playTrack(playlist, 1);
        Host.idle(50);
        // Completion on index 1 advances to 2.
        shadowOf(service.player).invokeCompletionListener();
        Host.idle(50);
        assertEquals(2, (int) service.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeat(true);
        // With repeat on, completion at the last index stays at 2 instead of wrapping to 0.
        shadowOf(service.player).invokeCompletionListener();
        assertEquals(2, (int) service.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsCanBeSkipped() {
        service.playTrack(playlist, 0);
        // After an error on track 0, playNext still moves to index 1 and plays.
        shadowOf(service.player).invokeErrorListener(1, 0);
        service.playNext();
        Host.idle(50);
        assertEquals(1, (int) service.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationActionsControlPlayback() {
        service.playTrack(playlist, 0);
        Host.idle(50);
        // A sticky restart brings no intent; the players start it with no action.
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent(), 0, 2);
        assertTrue(service.isPlaying());
        assertEquals("Satu", notifiedTitle());
        // The service posts its foreground notification with id 111.
        assertEquals(111, shadowOf(service).getLastForegroundNotificationId());

        send("next");
        assertEquals(1, (int) service.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Dua", notifiedTitle());

        // The "play" action toggles, pausing and then resuming.
        send("play");
        assertFalse(service.isPlaying());
        send("play");
        assertTrue(service.isPlaying());

        send("prev");
        assertEquals("Satu", notifiedTitle());

        // "stopforeground" pauses playback, leaves the foreground and stops the service.
        send("stopforeground");
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void phoneCallPausesAndIdleResumes() {
        service.playTrack(playlist, 0);
        Host.idle(50);
        // A ringing PHONE_STATE broadcast pauses playback, and a later idle state resumes it.
        Intent ringing = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        RuntimeEnvironment.getApplication().sendBroadcast(ringing);
        Host.idle(50);
        assertFalse(service.isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        Host.idle(50);
        assertTrue(service.isPlaying());
    }
}
