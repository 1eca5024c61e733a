/*
 * Tests HomeActivity's start screen under Robolectric: the two tabs and the album list, the drawer
 * screen kept across recreation, and list loads that finish after the activity is destroyed.
 */
package com.solvovia.kumpulanlaguindiapopuler;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.solvovia.kumpulanlaguindiapopuler.fragments.BookmarkedFragment;
import com.solvovia.kumpulanlaguindiapopuler.models.Link;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeShowsTabsAndAlbums() {
        // AsyncTask work runs at once, so idling the main looper delivers the loaded album list
        // before the list is read.
        Host.runAsyncTasksInline();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle(0);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Album Songs", tabs.getTabAt(0).getText());
        assertEquals("Favorit", tabs.getTabAt(1).getText());
        ListView albums = (ListView) activity.findViewById(R.id.list);
        // Album titles in the order the list shows them.
        String[] titles = {"Lagu India Romantis", "Lagu India Populer", "Lagu India Klasik"};
        assertEquals(titles.length, albums.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((Link) albums.getAdapter().getItem(i)).getTitle());
        }
    }

    @Test
    public void rotationKeepsTheChosenScreen() {
        Host.runAsyncTasksInline();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        Host.idle(0);
        // Row 1 is the bookmark screen; after recreate the content fragment must still be
        // BookmarkedFragment.
        Host.click((ListView) controller.get().findViewById(R.id.list_slidermenu), 1);
        controller.recreate();
        Host.idle(0);
        assertEquals(BookmarkedFragment.class,
                controller.get().getSupportFragmentManager().findFragmentById(R.id.content).getClass());
    }

    @Test
    public void listsLoadedAfterTheHomeIsGone() {
        final List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected instead of run, so HomeActivity is destroyed while its loads are
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                tasks.add(task);
            }
        });
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        // HomeActivity starts two AsyncTasks before it is gone.
        assertEquals(2, tasks.size());
        for (Runnable task : tasks) {
            // Running the loads after destroy and then idling delivers their results to a
            // destroyed activity; the test passes as long as nothing throws.
            task.run();
        }
        Host.idle(0);
    }
}
