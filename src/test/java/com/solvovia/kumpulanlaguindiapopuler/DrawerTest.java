/*
 * Drives HomeActivity's navigation drawer under Robolectric. It checks the four rows' titles and
 * icons, the home button opening and then closing the drawer, and what a tap on each row does.
 * Robolectric draws no frames, so settle steps the drawer's slide by hand after every open, close
 * or tap, before the drawer's state is asserted.
 */
package com.solvovia.kumpulanlaguindiapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvovia.kumpulanlaguindiapopuler.fragments.AboutUsFragment;
import com.solvovia.kumpulanlaguindiapopuler.fragments.BookmarkedFragment;
import com.solvovia.kumpulanlaguindiapopuler.fragments.ChannelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Robolectric draws no frames, so the drawer's slide is stepped here as frames would. */
    static void settle(DrawerLayout drawer) {
        // 60 frames of 16 ms each step about 960 ms of slide.
        for (int frame = 0; frame < 60; frame++) {
            Host.idle(16);
            drawer.computeScroll();
        }
    }

    @Test
    public void eachDrawerRowDoesItsJob() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle(0);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        ListView rows = (ListView) home.findViewById(R.id.list_slidermenu);
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);

        String[] titles = {"Channel", "Bookmark", "Facebook", "About us"};
        assertEquals(4, rows.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        }

        // android.R.id.home is the toolbar's navigation button: the first press opens the drawer
        // and the second closes it.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(rows));
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(rows));

        Class<?>[] shown = {ChannelFragment.class, BookmarkedFragment.class, null, AboutUsFragment.class};
        // Index 3 comes last, so the about screen is still showing for the check after the loop.
        for (int i : new int[] {2, 0, 1, 3}) {
            drawer.openDrawer(rows);
            settle(drawer);
            Host.click(rows, i);
            settle(drawer);
            // Index 2 starts an ACTION_VIEW intent for an external page instead of changing the
            // fragment, and the drawer stays open.
            if (shown[i] == null) {
                Intent facebook = shadowOf(home).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, facebook.getAction());
                assertEquals("https://www.facebook.com/", facebook.getDataString());
                assertTrue(drawer.isDrawerOpen(rows));
                continue;
            }
            // Each of the other rows replaces the content fragment, sets the toolbar title to the
            // row's title and closes the drawer.
            assertEquals(shown[i], home.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
            assertEquals(titles[i], toolbar.getTitle());
            assertFalse(drawer.isDrawerOpen(rows));
        }
        // The about screen's content view shows the about_us_content text that AboutUsFragment
        // passes on.
        assertTrue(((TextView) home.getSupportFragmentManager().findFragmentById(R.id.content).getView()
                .findViewById(R.id.content)).getText()
                .toString().startsWith("Kumpulan lagu India populer"));
    }
}
