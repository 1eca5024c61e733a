package com.solvovia.kumpulanlaguindiapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.solvovia.kumpulanlaguindiapopuler.services.AudioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.function.Function;

/** The device's part in the tests: threads, bound services, the clock and taps. */
public class Host {

    /** AsyncTask work runs at once; its results still wait for the main looper. */
    public static void runAsyncTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        });
    }

    /** Robolectric creates no bound service: hand bindService the real service's binder. */
    public static AudioPlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        return service;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** How many of the main looper's waiting messages go to this handler. */
    public static int pending(Handler handler) {
        int count = 0;
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            if (message.getTarget() == handler) {
                count++;
            }
        }
        return count;
    }

    public static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Next, then a rotation, on a player at the last of 130 songs: one updater tick waits, and the
     * service goes on with the first song. Closing the player lets go of its ticks and the service.
     */
    public static <T extends Activity> void nextRotateAndClose(ActivityController<T> controller,
            AudioPlayerService service, Function<T, Handler> handler) {
        controller.get().findViewById(R.id.status_bar_next).performClick();
        idle(300);
        assertEquals(1, pending(handler.apply(controller.get())));
        controller.recreate();
        idle(300);
        assertEquals(0, (int) service.getCurrentIndex());
        assertTrue(service.isPlaying());
        T player = controller.get();
        controller.pause().stop().destroy();
        assertEquals(0, pending(handler.apply(player)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
