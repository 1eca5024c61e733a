/*
 * Tests AudioDownloaderService by starting it with Intents that carry an Episode under
 * EXTRA_TRACK, then watching the broadcasts it sends, which setUp collects into a list. awaitEnd
 * polls that list while running the main looper until a broadcast carries ERROR_DOWNLOAD; these
 * tests expect 0 after a saved file and 2 after a missing source. Results are checked in TrackDao
 * and in the download folder on external storage. Sources are temporary files, or a loopback HTTP
 * server that holds every request until released, so a second track can be queued and cancelled
 * from DownloadProgressActivity.
 */
package com.solvovia.kumpulanlaguindiapopuler.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.solvovia.kumpulanlaguindiapopuler.DownloadProgressActivity;
import com.solvovia.kumpulanlaguindiapopuler.HomeActivity;
import com.solvovia.kumpulanlaguindiapopuler.Host;
import com.solvovia.kumpulanlaguindiapopuler.PlayerActivity;
import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;
import com.solvovia.kumpulanlaguindiapopuler.d.TrackDao;
import com.solvovia.kumpulanlaguindiapopuler.fragments.DownloadedFragment;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloaderServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    /**
     * Filled in delivery order by the receiver. Tests clear it before a new download, because
     * awaitEnd returns the first end broadcast in the list and a stale one would win.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.bk.lrandom.multilpodcast.audiodownloaderService"));
    }

    /**
     * The url doubles as the local path until a download replaces it. The stored row is looked up
     * by url.
     */
    static Episode track(String title, String url) {
        Episode track = new Episode();
        track.setTitle(title);
        track.setUrl(url);
        track.setLocalPath(url);
        return track;
    }

    static Intent download(Episode track) {
        return new Intent().putExtra(IntentExtras.EXTRA_TRACK, track);
    }

    /** Waits, running the main looper, for the download's end broadcast and returns its code. */
    int awaitEnd() throws InterruptedException {
        // 500 rounds with a 10 ms sleep give about five seconds. The -1 default never comes back,
        // because hasExtra is checked first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.hasExtra("ERROR_DOWNLOAD")) {
                    return intent.getIntExtra("ERROR_DOWNLOAD", -1);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no end of download broadcast");
    }

    /**
     * listFiles returns null when the folder does not exist, which the failure test accepts.
     */
    File[] downloadFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.download_folder)).listFiles();
    }

    @Test
    public void downloadSavesTheFileAndMarksTheRow() throws Exception {
        File source = tmp.newFile("lagu.mp3");
        // 5000 zero bytes give a known size to compare with the saved file.
        Files.write(source.toPath(), new byte[5000]);
        Episode song = track("Lagu Unduhan", source.toURI().toString());
        ServiceController<AudioDownloaderService> service =
                Robolectric.buildService(AudioDownloaderService.class, download(song)).create().startCommand(0, 1);

        assertEquals(0, awaitEnd());
        // Keeps the last PERCENT_KEY seen; broadcasts without it leave the value unchanged, so the
        // final progress report must be 100.
        int lastPercent = -1;
        for (Intent intent : broadcasts) {
            lastPercent = intent.getIntExtra("PERCENT_KEY", lastPercent);
        }
        assertEquals(100, lastPercent);
        TrackDao dao = new TrackDao(app);
        dao.open();
        Episode stored = dao.getTrack(song.getUrl());
        dao.close();
        // State 1 marks a row whose file was downloaded.
        assertEquals(1, stored.getState());
        File saved = new File(stored.getLocalPath());
        assertEquals(5000, saved.length());
        assertTrue(saved.getName().endsWith(".mp3"));
        // Only one file has been written so far, so it is expected as the first entry of the
        // listing.
        assertEquals(saved, downloadFolder()[0]);

        // A later download that fails at once leaves this file alone.
        broadcasts.clear();
        // Reuses the running service and delivers the new Intent as start id 2.
        service.withIntent(download(track("Hilang", new File(tmp.getRoot(), "missing.mp3").toURI().toString())))
                .startCommand(0, 2);
        assertEquals(2, awaitEnd());
        assertTrue(saved.exists());

        // The downloaded list plays the local file.
        Host.runAsyncTasksInline();
        AudioPlayerService player = Host.bindPlayerService();
        // Registered under the saved path so the shadow player can open the local file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 10));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // commitNow puts DownloadedFragment in place at once, before the list is looked up.
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new DownloadedFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.content)
                .getView().findViewById(R.id.list);
        // The downloaded list's adapter items are the track titles.
        assertEquals("Lagu Unduhan", list.getAdapter().getItem(0));
        Host.click(list, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(PlayerActivity.class, open).setup();
        Host.idle(50);
        assertTrue(player.isPlaying());
        // The player opened the local file, not the remote url.
        assertEquals(saved.getPath(), player.getCurrentTrack().getLocalPath());
    }

    @Test
    public void failingUrlBroadcastsErrorAndStoresNothing() throws Exception {
        Episode song = track("Hilang", new File(tmp.getRoot(), "missing.mp3").toURI().toString());
        Robolectric.buildService(AudioDownloaderService.class, download(song)).create().startCommand(0, 1);

        assertEquals(2, awaitEnd());
        TrackDao dao = new TrackDao(app);
        dao.open();
        assertFalse(dao.hasTrack(song.getUrl()));
        dao.close();
        File[] saved = downloadFolder();
        assertTrue(saved == null || saved.length == 0);
    }

    @Test
    public void progressScreenListsAndCancelsAQueuedTrack() throws Exception {
        // The handler waits on this latch, so the download of a.mp3 stays in progress until the
        // test counts it down.
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> requested = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    requested.add(exchange.getRequestURI().getPath());
                    release.await();
                    // The declared length of 3000 matches the body written below.
                    exchange.sendResponseHeaders(200, 3000);
                    OutputStream body = exchange.getResponseBody();
                    body.write(new byte[3000]);
                    body.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        server.start();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        try {
            ServiceController<AudioDownloaderService> service = Robolectric.buildService(
                    AudioDownloaderService.class, download(track("Lagu A", base + "/a.mp3"))).create();
            service.startCommand(0, 1);
            // Queue "Lagu B" only once the worker is inside the download of "Lagu A".
            for (int i = 0; i < 1000 && !requested.contains("/a.mp3"); i++) {
                Thread.sleep(10);
            }
            // Fails here if the worker never reached the server.
            assertTrue(requested.contains("/a.mp3"));
            Episode queued = track("Lagu B", base + "/b.mp3");
            service.withIntent(download(queued)).startCommand(0, 2);

            DownloadProgressActivity screen = Robolectric.buildActivity(DownloadProgressActivity.class).setup().get();
            // The screen asks the service for its queue with a start Intent, delivered here as
            // start id 3. The two rows are the active track and the queued "Lagu B".
            service.withIntent(shadowOf(screen).getNextStartedService()).startCommand(0, 3);
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = (ListView) screen.findViewById(R.id.list);
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Lagu B", list.getAdapter().getItem(1));

            // Clicking the queued row starts the service again, delivered as start id 4, and the
            // row leaves the list.
            Host.click(list, 1);
            service.withIntent(shadowOf(screen).getNextStartedService()).startCommand(0, 4);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, list.getAdapter().getCount());

            // Releasing the server lets "Lagu A" finish; the screen then shows "100 %".
            release.countDown();
            assertEquals(0, awaitEnd());
            assertEquals("100 %", ((TextView) screen.findViewById(R.id.content)).getText().toString());
            // Waits about five seconds for stopSelf with the latest start id, 4. Together with
            // b.mp3 never being requested, this shows the cancelled track was skipped.
            for (int i = 0; i < 500 && shadowOf(service.get()).getStopSelfId() != 4; i++) {
                Thread.sleep(10);
            }
            assertEquals(4, shadowOf(service.get()).getStopSelfId());
            assertFalse(requested.contains("/b.mp3"));
            TrackDao dao = new TrackDao(app);
            dao.open();
            assertFalse(dao.hasTrack(queued.getUrl()));
            dao.close();

            // Asked for again, the cancelled song downloads.
            broadcasts.clear();
            // Start id 5 queues the same track afresh, and this time its file is requested.
            service.withIntent(download(queued)).startCommand(0, 5);
            assertEquals(0, awaitEnd());
            assertTrue(requested.contains("/b.mp3"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void progressScreenOnAnIdleServiceShowsNoQueue() {
        // Created with no download, so the queue is empty when the screen asks for it.
        ServiceController<AudioDownloaderService> service = Robolectric.buildService(AudioDownloaderService.class).create();
        DownloadProgressActivity screen = Robolectric.buildActivity(DownloadProgressActivity.class).setup().get();
        service.withIntent(shadowOf(screen).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing queued the screen shows no rows and "0 %".
        assertEquals(0, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("0 %", ((TextView) screen.findViewById(R.id.content)).getText().toString());
    }
}
