/*
 * Hosts a two-page ViewPager, channels and favourites, with a TabLayout showing a title and an
 * icon for each page. The pager and tab bar are kept in static fields, so each new view replaces
 * the earlier references and any reader of those fields sees the latest instance.
 */
package com.solvovia.kumpulanlaguindiapopuler.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvovia.kumpulanlaguindiapopuler.R;

public class FragmentTabLayout extends Fragment {

    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * getItem and getPageTitle handle only positions 0 and 1, and tabIcons has four entries. A
     * larger count therefore needs new cases and must stay within the icon array.
     */
    public static int pageCount = 2;
    private int[] tabIcons = {
            R.drawable.tab1,
            R.drawable.tab2,
            R.drawable.tab3,
            R.drawable.tab1
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_layout, container, false);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));


        // Posted, so setupWithViewPager runs after the current work on the UI thread. The icons
        // are set after it because setupWithViewPager rebuilds the tabs from the adapter's titles.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    // getTabCount follows the adapter's getCount, so with pageCount 2 only tab1
                    // and tab2 are used.
                    tabLayout.getTabAt(i).setIcon(tabIcons[i]);
                }
            }
        });
        return view;
    }

    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int page) {
            // FragmentPagerAdapter calls this only when it does not yet hold a fragment for the
            // position, so each page is created once. Positions other than 0 and 1 get null.
            Fragment fragment = null;
            switch (page) {
                case 0:
                    fragment = new ChannelFragment();
                    break;
                case 1:
                    fragment = new BookmarkedFragment();
                    break;

                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "Album Songs";
                    break;
                case 1:
                    title = "Favorit";
                    break;

            }
            return title;
        }
    }


}
