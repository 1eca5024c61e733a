/*
 * Downloads audio files one at a time into the app's folder on external storage, reporting
 * progress through a notification and broadcasts. onStartCommand runs on the main thread for every
 * intent: it keeps the queue and the list of cancelled urls and answers status requests, then
 * hands the intent to IntentService. onHandleIntent runs on the single worker thread, checks the
 * database and calls downloadTrack, which streams the file, checks cancelledTracks before each
 * chunk is written and saves the finished Episode. Outcomes go out on one broadcast action, with
 * ERROR_DOWNLOAD 0 for success, 2 for failure and 3 for cancel.
 */
package com.solvovia.kumpulanlaguindiapopuler.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solvovia.kumpulanlaguindiapopuler.DownloadProgressActivity;
import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.utils.AppUtils;
import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;
import com.solvovia.kumpulanlaguindiapopuler.d.TrackDao;
import com.solvovia.kumpulanlaguindiapopuler.models.Episode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

public class AudioDownloaderService extends IntentService {
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    Intent broadcastIntent;
    Episode currentTrack;

    /**
     * Both lists are changed by onStartCommand on the main thread and read by the download loop on
     * the worker thread. Lookups match by url through indexOfTrack, but queue.remove(Object) uses
     * Episode's equals, which Episode does not override, so only the same instance is removed.
     */
    private ArrayList<Episode> cancelledTracks = new ArrayList<>();
    private ArrayList<Episode> queue = new ArrayList<>();

    public AudioDownloaderService() {
        super("");
    }

    public AudioDownloaderService(String s) {
        super(s);
    }

    /**
     * Linear, case-insensitive search on url that returns the first matching position or -1. Every
     * entry needs a non-null url, since getUrl() is called on each.
     */
    private int indexOfTrack(ArrayList<Episode> episodes, String url) {
        int index = -1;
        for (int i = 0; episodes.size() > i; i++) {
            Episode e = episodes.get(i);
            if (e.getUrl().equalsIgnoreCase(url)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Kept in fields so the error path can close whichever streams were opened. percent also
     * answers status requests in onStartCommand, so it keeps its last value after a download ends.
     */
    InputStream input;
    OutputStream output;
    String filePath;
    int percent = 0;

    /**
     * Does nothing at all without a network. Otherwise it posts an indeterminate notification with
     * id 150, which every later step updates or cancels.
     */
    private void downloadTrack(Episode track) {

        if (AppUtils.isNetworkAvailable(AudioDownloaderService.this)) {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(
                    this);
            broadcastIntent = new Intent(this, DownloadProgressActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, broadcastIntent, 0);

            notificationBuilder.setContentTitle(track.getTitle())
                    .setContentText(getResources().getString(R.string.download_in_progress))
                    .setSmallIcon(R.drawable.ic_download_light).setContentIntent(pendingIntent);

            notificationBuilder.setProgress(0, 0, true);
            notificationManager.notify(150, notificationBuilder.build());

            try {
                // Cleared first, so that a failure before the new file exists deletes no other file.
                filePath = null;
                URL url = new URL(track.getUrl());
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // An unknown content length (-1) leaves the percent at 0.
                int lenghtOfFile = conexion.getContentLength();

                // When the folder is not ready nothing below runs: no broadcast goes out, the
                // queue keeps the track and the indeterminate notification stays.
                if (AppUtils.isFolderReady(getResources().getString(R.string.download_folder))) {

                    input = new BufferedInputStream(url.openStream(), 8192);

                    // A random UUID name keeps two downloads of one url from writing to the same
                    // file; the extension comes from the url.
                    filePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.download_folder) + "/" + UUID.randomUUID().toString() + AppUtils.getFileExtension(url);

                    output = new FileOutputStream(filePath);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;

                    // Cancellation is checked once per read of up to 1024 bytes, so a cancel takes
                    // effect at the next chunk.
                    while ((count = input.read(data)) != -1) {

                        // Cancel path: streams closed, track dropped from the queue, a broadcast
                        // with ERROR_DOWNLOAD 3, then the partial file deleted. Nothing is saved
                        // to the database.
                        if (this.indexOfTrack(this.cancelledTracks, track.getUrl()) >= 0) {

                            notificationBuilder.setContentText(getResources().getString(
                                    R.string.download_cancel));
                            notificationManager.cancel(150);

                            output.flush();
                            output.close();
                            input.close();

                            queue.remove(track);
                            this.broadcastQueue();

                            broadcastIntent = new Intent("com.bk.lrandom.multilpodcast.audiodownloaderService");
                            broadcastIntent.putExtra("ERROR_DOWNLOAD", 3);
                            broadcastIntent.putExtra("DOWNLOAD_PATH", track.getLocalPath());
                            broadcastIntent.putExtra("PERCENT_KEY", 0);
                            sendBroadcast(broadcastIntent);

                            // Delete the partially downloaded file
                            try {
                                new File(filePath).delete();
                            } catch (Exception ex) {

                            }
                            return;
                        }


                        total += count;

                        // total is a long, so total * 100 cannot overflow an int. Example:
                        // 1,250,000 of 5,000,000 bytes gives 125,000,000 / 5,000,000 = 25.
                        percent = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;
                        output.write(data, 0, count);

                        // A notification update and a broadcast go out for every chunk, not only
                        // when the percent changes.
                        notificationBuilder.setContentText(percent + " %");
                        notificationBuilder.setProgress(100, percent, false);
                        notificationManager.notify(150, notificationBuilder.build());

                        broadcastIntent = new Intent("com.bk.lrandom.multilpodcast.audiodownloaderService");
                        broadcastIntent.putExtra("DOWNLOAD_PATH", track.getLocalPath());
                        broadcastIntent.putExtra("PERCENT_KEY", percent);
                        sendBroadcast(broadcastIntent);
                    }

                    // Download completed
                    notificationBuilder.setContentText(getResources().getString(R.string.download_ok));

                    notificationManager.cancel(150);

                    output.flush();
                    output.close();
                    input.close();

                    queue.remove(track);

                    broadcastIntent = new Intent("com.bk.lrandom.multilpodcast.audiodownloaderService");
                    broadcastIntent.putExtra("ERROR_DOWNLOAD", 0);
                    // This success broadcast carries the track id but no DOWNLOAD_PATH.
                    broadcastIntent.putExtra("COMPLETE_ID", track.getId());

                    // The new path and state 1 must be set before saveTrack, since the stored row
                    // is what later stops onHandleIntent from downloading this url again and what
                    // the player reads its path from.
                    track.setLocalPath(filePath);
                    track.setState(1);

                    // save track
                    this.saveTrack(track);

                    sendBroadcast(broadcastIntent);
                    this.broadcastQueue();

                }

            } catch (Exception e) {
                // Any failure lands here, including a failed connection or a write error. The
                // streams are closed and the partial file is then deleted.
                Log.e("DOWNLOAD ERROR","download error");
                notificationManager.cancel(150);

                broadcastIntent = new Intent("com.bk.lrandom.multilpodcast.audiodownloaderService");
                broadcastIntent.putExtra("DOWNLOAD_PATH", track.getLocalPath());
                broadcastIntent.putExtra("ERROR_DOWNLOAD", 2);
                queue.remove(track);
                sendBroadcast(broadcastIntent);

                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ex) {

                }

                // Delete file corrupted
                try {
                    File fileToDelete = new File(filePath);
                    fileToDelete.delete();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Insert or update keyed by url, so one row per url; the dao is opened and closed around each
     * save.
     */
    private void saveTrack(Episode track) {
        TrackDao trackDao = new TrackDao(this);
        trackDao.open();

        if (!trackDao.hasTrack(track.getUrl())) {
            trackDao.insertTrack(track);
        } else {
            trackDao.updateDownload(track);
        }

        trackDao.close();

    }

    /**
     * Sends the whole queue list as one Serializable extra on the shared action, after a cancel, a
     * completion or a status request.
     */
    private void broadcastQueue() {
        broadcastIntent = new Intent("com.bk.lrandom.multilpodcast.audiodownloaderService");
        broadcastIntent.putExtra(IntentExtras.EXTRA_ITEM, queue);
        sendBroadcast(broadcastIntent);
        Log.i("GET", "GETUPDATE");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read as a String only for the log, while the check below reads the same key as an int
        // position. getExtras() is called unguarded, so every intent must carry extras.
        String stopId = intent.getExtras().getString("STOP_ID_KEY");
        if (intent.hasExtra("STOP_ID_KEY") && intent.hasExtra(IntentExtras.EXTRA_ITEM)) {
            Log.i("CANCEL", stopId + "");
            Episode track = (Episode) intent.getSerializableExtra(IntentExtras.EXTRA_ITEM);
            this.cancelledTracks.add(track);
            // Removes by index, so the position must be valid in the current queue.
            int position = intent.getExtras().getInt("STOP_ID_KEY");
            queue.remove(position);
            this.broadcastQueue();
        }

        if (intent.hasExtra(IntentExtras.EXTRA_TRACK)) {
            currentTrack = (Episode) intent.getSerializableExtra(IntentExtras.EXTRA_TRACK);
            // Queued at most once per url, compared ignoring case.
            // Asked for again, a cancelled url is no longer cancelled.
            if (this.indexOfTrack(queue, currentTrack.getUrl()) < 0) {
                queue.add(currentTrack);
            }
            int cancelled = this.indexOfTrack(cancelledTracks, currentTrack.getUrl());
            if (cancelled >= 0) {
                cancelledTracks.remove(cancelled);
            }
        }

        // Any intent carrying EXTRA_ITEM also gets the latest percent and queue. Before any
        // EXTRA_TRACK intent there is no current track, and so no path.
        if (intent.hasExtra(IntentExtras.EXTRA_ITEM)) {
            // Reassigning intent here means super.onStartCommand below receives this broadcast
            // intent, which has no EXTRA_TRACK, so onHandleIntent starts no download for an intent
            // that carried EXTRA_ITEM.
            intent = new Intent("com.bk.lrandom.multilpodcast.audiodownloaderService");
            intent.putExtra("DOWNLOAD_PATH", currentTrack == null ? null : currentTrack.getLocalPath());
            intent.putExtra("PERCENT_KEY", percent);
            sendBroadcast(intent);

            this.broadcastQueue();
        }
        // IntentService queues the intent for onHandleIntent on its worker thread and returns its
        // own start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs once per queued intent, in order, on the worker thread, so downloads never overlap.
        if (intent.hasExtra(IntentExtras.EXTRA_TRACK)) {
            currentTrack = (Episode) intent.getSerializableExtra(IntentExtras.EXTRA_TRACK);
            // make sure track is not cancelled
            if (this.indexOfTrack(cancelledTracks, currentTrack.getUrl()) < 0) {
                TrackDao trackDao = new TrackDao(this);
                trackDao.open();
                // Three cases by stored state for the url: state 0 downloads again, no row
                // downloads, and state 1 (already downloaded) is marked cancelled and dropped from
                // the queue instead.
                if (trackDao.hasDownloadState(currentTrack.getUrl(), 0)) {
                    downloadTrack(currentTrack);
                } else if (!trackDao.hasDownloadState(currentTrack.getUrl(), 1)) {
                    // download
                    downloadTrack(currentTrack);
                } else {
                    // cancel it as there is a duplicate
                    cancelledTracks.add(currentTrack);
                    queue.remove(currentTrack);
                }
                trackDao.close();
            }
        }
    }
}
