/*
 * Prints the home screen's toolbar title, tab labels and album titles to standard output once the
 * album list has an adapter. start has no assertions, so it passes whenever these views exist.
 */
package com.solvovia.kumpulanlaguindiapopuler;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Launches HomeActivity, the manifest's launcher, in
 * Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView albums = null;
        // Polls up to 50 times, sleeping 20 ms and draining the main looper each round. If no
        // adapter appears within about a second, the album loop at the end throws.
        for (int i = 0; i < 50 && (albums == null || albums.getAdapter() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            albums = (ListView) home.findViewById(R.id.list);
        }
        System.out.println("Toolbar: " + ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + tabs.getTabAt(i).getText());
        }
        for (int i = 0; i < albums.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each index, so the
            // titles can be read without laying out the list.
            View row = albums.getAdapter().getView(i, null, albums);
            System.out.println("  Album: " + ((TextView) row.findViewById(R.id.title)).getText());
        }
    }
}
