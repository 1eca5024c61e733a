/*
 * Drives the lyrics player end to end under Robolectric, from the home list through an album list
 * into PlayerLirikActivity. It checks the bound AudioPlayerService, the lyrics page in the
 * WebView, the toolbar and the bookmark rows in TrackDao. setUp registers fake media for three
 * song files and binds one service, which every test reads through the field. openSong walks the
 * screens in order, building each screen from the Intent the previous click started, so its
 * position argument picks the song from the album list.
 */
package com.solvovia.kumpulanlaguindiapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;
import com.solvovia.kumpulanlaguindiapopuler.d.TrackDao;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;
import com.solvovia.kumpulanlaguindiapopuler.services.AudioPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LyricsPlayerTest {
    /**
     * The order matters: the tests expect album row 1 to play the second slug and "next" from
     * there to reach the third.
     */
    static final String[] SONGS = {"dil-ki-baat", "sapno-ka-safar", "chand-sitare"};
    Application app;
    AudioPlayerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.runAsyncTasksInline();
        for (String song : SONGS) {
            // MediaInfo(180000, 10) gives each file a 180000 ms duration and a 10 ms preparation
            // delay in ShadowMediaPlayer. This lets the player prepare, and later reach the end of
            // the track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "https://example.com/audio/" + song + ".mp3"), new ShadowMediaPlayer.MediaInfo(180000, 10));
        }
        // Every test reads playback state from this single service, whichever screens it opens.
        service = Host.bindPlayerService();
    }

    String lyrics(PlayerLirikActivity player) {
        // Returns the HTML of the most recent loadDataWithBaseURL call on the player's WebView. If
        // nothing has been loaded yet, the shadow returns null and reading data throws.
        return shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /** A playlist of count copies of "Dil Ki Baat", so that a late position is easy to reach. */
    static ArrayList<Episode> sameSong(int count) {
        // Every copy shares this url and local path, so whichever index plays, the same registered
        // file loads.
        String url = "https://example.com/audio/dil-ki-baat.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180000, 10));
        ArrayList<Episode> songs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Episode song = new Episode();
            song.setTitle("Dil Ki Baat");
            song.setUrl(url);
            song.setLocalPath(url);
            song.setThumbnailUrl("Dil Ki Baat");
            songs.add(song);
        }
        return songs;
    }

    /**
     * Takes each next screen's Intent from getNextStartedActivity. Another activity started
     * between the clicks would therefore be built instead. Home row 1 is the album whose title is
     * asserted below.
     */
    ActivityController<PlayerLirikActivity> openSong(int position) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle(0);
        Host.click((ListView) home.findViewById(R.id.list), 1);
        Intent albumIntent = shadowOf(app).getNextStartedActivity();
        ActivityMp3Channel album = Robolectric.buildActivity(ActivityMp3Channel.class, albumIntent).setup().get();
        Host.idle(0);
        // Confirms the walk reached the expected album before a song row is clicked.
        assertEquals("Lagu India Populer", ((Toolbar) album.findViewById(R.id.toolbar)).getTitle());
        Host.click((ListView) album.findViewById(R.id.list), position);
        Intent songIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<PlayerLirikActivity> player = Robolectric.buildActivity(PlayerLirikActivity.class, songIntent).setup();
        Host.idle(50);
        return player;
    }

    @Test
    public void albumToSongPlaysItAndShowsItsLyrics() {
        PlayerLirikActivity player = openSong(1).get();
        assertTrue(service.isPlaying());
        assertEquals(1, (int) service.getCurrentIndex());
        assertEquals("https://example.com/audio/sapno-ka-safar.mp3", service.getCurrentTrack().getLocalPath());
        assertTrue(lyrics(player).contains("Sapno Ka Safar"));
        // The toolbar shows the song title in upper case.
        assertEquals("SAPNO KA SAFAR", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle());

        // The same view both pauses and resumes, and each click flips isPlaying.
        View play = player.findViewById(R.id.status_bar_play);
        play.performClick();
        assertFalse(service.isPlaying());
        play.performClick();
        assertTrue(service.isPlaying());

        // From index 1, next moves to index 2, the last of the three songs.
        player.findViewById(R.id.status_bar_next).performClick();
        Host.idle(300);
        assertEquals(2, (int) service.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(lyrics(player).contains("Chand Sitare"));

        // Replay is stored as the "is_replaying" default preference. The later wait of 181000 is
        // just past the 180000 ms track length, so index 2 still playing means the track repeated
        // instead of moving on.
        player.findViewById(R.id.btn_replay).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_replaying", false));
        Host.idle(181000);
        assertEquals(2, (int) service.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The bookmark applies to the song now playing, the third one, and is stored with state 1.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.btn_action_bookmark));
        TrackDao dao = new TrackDao(app);
        dao.open();
        assertTrue(dao.hasBookmarkState("https://example.com/audio/chand-sitare.mp3", 1));
        dao.close();
    }

    boolean shown(PlayerLirikActivity player, int item) {
        // findItem returns null for an item the menu lacks, and then isVisible throws.
        return ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    @Test
    public void bookmarkTogglesAndShowsOnReopen() {
        PlayerLirikActivity player = openSong(0).get();
        assertTrue(shown(player, R.id.btn_action_bookmark));
        assertFalse(shown(player, R.id.btn_action_un_bookmark));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.btn_action_bookmark));
        Host.idle(0);
        assertTrue(shown(player, R.id.btn_action_un_bookmark));
        assertFalse(shown(player, R.id.btn_action_bookmark));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.btn_action_un_bookmark));
        TrackDao dao = new TrackDao(app);
        dao.open();
        assertTrue(dao.hasBookmarkState("https://example.com/audio/dil-ki-baat.mp3", 0));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.btn_action_bookmark));
        assertTrue(dao.hasBookmarkState("https://example.com/audio/dil-ki-baat.mp3", 1));
        dao.close();

        // Built again from the same Intent, the screen reads the stored state 1 and shows
        // un-bookmark.
        PlayerLirikActivity again = Robolectric.buildActivity(PlayerLirikActivity.class,
                player.getIntent()).setup().get();
        Host.idle(50);
        assertTrue(shown(again, R.id.btn_action_un_bookmark));
        assertTrue(lyrics(again).contains("Dil Ki Baat"));

        // The home/up item starts HomeActivity.
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationKeepsTheSongAndClosingLetsGo() {
        // Position 129 is the last index of the 130 copies, so the player starts at a late
        // position.
        Intent intent = new Intent(app, PlayerLirikActivity.class)
                .putExtra(IntentExtras.EXTRA_PLAYLIST, sameSong(130)).putExtra("keypos", 129);
        ActivityController<PlayerLirikActivity> controller = Robolectric.buildActivity(PlayerLirikActivity.class, intent).setup();
        Host.idle(300);
        controller.recreate();
        // Captured after recreate. The assertSame below passes only if the recreated activity
        // loads no new page during the next wait.
        Object page = shadowOf((WebView) controller.get().findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        Host.idle(300);
        assertSame(page, shadowOf((WebView) controller.get().findViewById(R.id.webView)).getLastLoadDataWithBaseURL());

        // The lambda hands the helper the activity's handler field.
        Host.nextRotateAndClose(controller, service, player -> player.handler);

        // Opened with no song, before the service connects, it shows the song playing.
        PlayerLirikActivity plain = Robolectric.buildActivity(PlayerLirikActivity.class,
                new Intent(app, PlayerLirikActivity.class)).setup().get();
        Host.idle(50);
        assertEquals("DIL KI BAAT", ((Toolbar) plain.findViewById(R.id.toolbar)).getTitle());
        assertTrue(lyrics(plain).contains("Dil Ki Baat"));
    }
}
