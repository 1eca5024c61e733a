/*
 * Tests the path from the Favorit tab through PlayerActivity to AudioPlayerService: bookmarked
 * tracks listed, a tap starting playback, seeking, unbookmarking, a tap on play while the next
 * song loads, rotation and closing, the empty and offline cases, and the time and percent helpers.
 * setUp makes AsyncTask work run at once and binds a real AudioPlayerService, so each player built
 * in a test talks to the same service instance the asserts read.
 */
package com.solvovia.kumpulanlaguindiapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;
import com.solvovia.kumpulanlaguindiapopuler.d.TrackDao;
import com.solvovia.kumpulanlaguindiapopuler.fragments.BookmarkedFragment;
import com.solvovia.kumpulanlaguindiapopuler.fragments.FragmentTabLayout;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;
import com.solvovia.kumpulanlaguindiapopuler.services.AudioPlayerService;
import com.solvovia.kumpulanlaguindiapopuler.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FavoritesPlayerTest {
    Application app;
    AudioPlayerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.runAsyncTasksInline();
        service = Host.bindPlayerService();
    }

    /**
     * Stores a bookmarked track through TrackDao, with its local path set to its url, and
     * registers fake media for that url: 180000 ms long (03:00) with a 10 ms preparation delay, so
     * the shadow MediaPlayer can load it.
     */
    static Episode bookmark(Context context, String title) {
        Episode track = new Episode();
        track.setTitle(title);
        track.setUrl("https://example.com/" + title + ".mp3");
        track.setLocalPath(track.getUrl());
        track.setProgress(1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getUrl()),
                new ShadowMediaPlayer.MediaInfo(180000, 10));
        TrackDao dao = new TrackDao(context);
        dao.open();
        dao.insertTrack(track);
        dao.close();
        return track;
    }

    /**
     * Builds a fresh HomeActivity on each call, so the list reflects the database at that moment;
     * the Favorit tab is found among FragmentTabLayout's child fragments.
     */
    ListView favorites() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle(0);
        FragmentTabLayout tabs = (FragmentTabLayout) home.getSupportFragmentManager().findFragmentById(R.id.content);
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (fragment instanceof BookmarkedFragment) {
                return (ListView) fragment.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no Favorit tab");
    }

    @Test
    public void favoritToPlayerPlaysTheTappedSong() {
        bookmark(app, "Pertama");
        bookmark(app, "Kedua");
        ListView list = favorites();
        assertEquals(2, list.getAdapter().getCount());
        // Kedua, inserted last, is row 0, so the tap on row 1 below opens Pertama.
        assertEquals("Kedua", list.getAdapter().getItem(0));

        Host.click(list, 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // 300 ms covers the fake media's 10 ms preparation delay.
        Host.idle(300);
        assertTrue(service.isPlaying());
        assertEquals("https://example.com/Pertama.mp3", service.getCurrentTrack().getLocalPath());
        // The 180000 ms length shows as 03:00 both in the title duration and in the content text.
        assertEquals("03:00", ((TextView) player.findViewById(R.id.title_duration)).getText().toString());
        assertTrue(((TextView) player.findViewById(R.id.content)).getText().toString().contains("Length: 03:00"));

        SeekBar bar = (SeekBar) player.findViewById(R.id.prgTrack);
        // 50 percent of the 180000 ms track is 90000 ms, the position expected once the touch
        // ends.
        bar.setProgress(50);
        player.onStopTrackingTouch(bar);
        Host.idle(0);
        assertEquals(90000, service.getCurrentPosition());

        player.onOptionsItemSelected(new RoboMenuItem(R.id.btn_action_un_bookmark));
        // The un-bookmark action removes the playing song from the database, so a newly built
        // Favorit list holds one row.
        assertEquals(1, favorites().getAdapter().getCount());

        // A tap while the next song loads turns play-when-ready off: it does not start.
        player.findViewById(R.id.status_bar_next).performClick();
        player.findViewById(R.id.status_bar_play).performClick();
        Host.idle(300);
        assertFalse(service.isPlayWhenReady());
        assertFalse(service.isPlaying());
        // Once loaded, the next tap plays it.
        player.findViewById(R.id.status_bar_play).performClick();
        assertTrue(service.isPlaying());
    }

    @Test
    public void rotationKeepsTheSongAndClosingLetsGo() {
        // LyricsPlayerTest.sameSong(130) gives the 130-song list that nextRotateAndClose expects,
        // and the start is its last index, 129.
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra(IntentExtras.EXTRA_PLAYLIST, LyricsPlayerTest.sameSong(130)).putExtra("keypos", 129);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Host.idle(300);
        // recreate builds a new PlayerActivity; it must still show the 03:00 length of the song
        // the service kept playing.
        controller.recreate();
        Host.idle(100);
        assertTrue(((TextView) controller.get().findViewById(R.id.content)).getText().toString().contains("Length: 03:00"));

        // The check counts pending ticks on the player's handler field.
        Host.nextRotateAndClose(controller, service, player -> player.handler);
    }

    @Test
    public void emptyFavoritShowsItsText() {
        // No bookmark is stored in this test, so the list is empty and its empty view shows.
        ListView list = favorites();
        TextView empty = (TextView) list.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Belum ada bookmark", empty.getText().toString());
    }

    @Test
    public void noNetworkWarnsForASongNotDownloaded() {
        ArrayList<Episode> playlist = new ArrayList<>();
        playlist.add(bookmark(app, "Ketiga"));
        // With no active network, opening a track that isn't downloaded must toast the
        // open_network text.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Intent intent = new Intent(app, PlayerActivity.class).putExtra(IntentExtras.EXTRA_PLAYLIST, playlist);
        Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertEquals(app.getString(R.string.open_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timesAndProgress() {
        // 3725000 ms is 1 h 2 min 5 s, shown with hours; 125000 ms is 2 min 5 s, shown without
        // them.
        assertEquals("01:02:05", PlayerActivity.formatTime(3725000));
        assertEquals("02:05", PlayerActivity.formatTime(125000));
        assertEquals("01:02:05", PlayerLirikActivity.formatTime(3725000));
        assertEquals("02:05", PlayerLirikActivity.formatTime(125000));
        // 30000 * 100 / 120000 = 25; a total of 0 gives 0 instead of dividing by zero; and 25
        // percent of 120000 is 30000.
        assertEquals(25, AppUtils.getProgressPercentage(30000, 120000));
        assertEquals(0, AppUtils.getProgressPercentage(5000, 0));
        assertEquals(30000, AppUtils.progressToPosition(25, 120000));
    }
}
