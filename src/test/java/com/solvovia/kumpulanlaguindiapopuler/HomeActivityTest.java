package com.solvovia.kumpulanlaguindiapopuler;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.solvovia.kumpulanlaguindiapopuler.models.Link;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeShowsTabsAndAlbums() {
        Host.runAsyncTasksInline();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle(0);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Album Songs", tabs.getTabAt(0).getText());
        assertEquals("Favorit", tabs.getTabAt(1).getText());
        ListView albums = (ListView) activity.findViewById(R.id.list);
        String[] titles = {"Lagu India Romantis", "Lagu India Populer", "Lagu India Klasik"};
        assertEquals(titles.length, albums.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((Link) albums.getAdapter().getItem(i)).getTitle());
        }
    }
}
