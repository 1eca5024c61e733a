/*
 * Hosts the main screen: a navigation drawer whose list picks which fragment fills the content
 * container, and a toolbar used as the action bar with a drawer toggle. onCreate starts the
 * StartApp SDK and the banner helper, builds four drawer entries from two resource arrays, wires
 * the toggle, and on a fresh start puts FragmentTabLayout in the content container. A drawer tap
 * goes through DrawerItemClickListener to selectItem, which swaps in a fragment and sets the
 * title, or opens a web page for position 2. The toggle stays in step with the activity through
 * onPostCreate, onConfigurationChanged and onOptionsItemSelected.
 */
package com.solvovia.kumpulanlaguindiapopuler;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvovia.kumpulanlaguindiapopuler.adapters.DrawerAdapter;
import com.solvovia.kumpulanlaguindiapopuler.fragments.AboutUsFragment;
import com.solvovia.kumpulanlaguindiapopuler.fragments.BookmarkedFragment;
import com.solvovia.kumpulanlaguindiapopuler.fragments.ChannelFragment;
import com.solvovia.kumpulanlaguindiapopuler.fragments.FragmentTabLayout;
import com.solvovia.kumpulanlaguindiapopuler.models.DrawerItem;
import com.solvovia.kumpulanlaguindiapopuler.utils.AdBannerHelper;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;

public class HomeActivity extends ActionBarParentActivity {

    /**
     * Turns the toolbar home button into the drawer opener; it needs the activity's post-create,
     * configuration and options-item callbacks to keep its indicator matching the drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    DrawerLayout drawerLayout;                                  // drawer layout
    ListView drawerList;                                        // drawer list view
    FragmentManager fragmentManager;                            // fragment manager
    FragmentTransaction fragmentTransaction;                    // fragment transaction

    private StartAppAd startAppAd;
    /**
     * Public and static, and reassigned on every onCreate, so other classes reach the helper of
     * the most recently created HomeActivity.
     */
    public static AdBannerHelper adManager;
    /**
     * Drawer entries in display order; drawer list position n is entry n.
     */
    ArrayList<DrawerItem> drawerItems;

    @Override
    @SuppressLint("ResourceType")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the layout is set and before AdBannerHelper asks it for a
        // StartAppAd.
        StartAppSDK.init(this, getResources().getString(R.string.startapp_id), false);
        StartAppAd.disableSplash();
        setContentView(R.layout.home_layout);
        adManager = new AdBannerHelper(this);
        startAppAd = adManager.getStartAppAd();

        //Configure drawer
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The adapter here only serves to read the menu labels by index; it is never attached to a
        // list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_menus));
        // Icon resource ids parallel to drawer_menus; getResourceId yields -1 for an entry that
        // has no resource.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.drawer_icons);
        drawerItems = new ArrayList<>();
        // Entries take array indexes 0, 1, 3 and 4, so index 2 of both arrays isn't shown; drawer
        // position 2 therefore shows the label and icon at index 3. Both arrays must stay aligned
        // index for index.
        drawerItems.add(new DrawerItem(adapter.getItem(0), typedArray.getResourceId(0, -1)));
        drawerItems.add(new DrawerItem(adapter.getItem(1), typedArray.getResourceId(1, -1)));
        drawerItems.add(new DrawerItem(adapter.getItem(3), typedArray.getResourceId(3, -1)));
        drawerItems.add(new DrawerItem(adapter.getItem(4), typedArray.getResourceId(4, -1)));
        // Recycled after the last read; the TypedArray must not be touched after this.
        typedArray.recycle();
        DrawerAdapter drawerMenuAdapter = new DrawerAdapter(this, drawerItems);
        drawerList.setAdapter(drawerMenuAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer,
                R.string.app_name, R.string.app_name) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Rebuilds the options menu so onPrepareOptionsMenu can adapt the items to the
                // drawer's new state.
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        // Set custom actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar returns the toolbar-backed bar only after this call.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        fragmentManager = getSupportFragmentManager();
        // The transaction is committed only on a fresh start; on recreation it is begun but left
        // unused.
        fragmentTransaction = fragmentManager.beginTransaction();
        // FragmentTabLayout starts in R.id.content, the same container that selectItem fills
        // later.
        // A recreated activity keeps the fragment that it restores there.
        if (savedInstanceState == null) {
            FragmentTabLayout contentFragment = new FragmentTabLayout();
            fragmentTransaction.replace(R.id.content, contentFragment).commit();
        }
    }


    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // display view for selected nav drawer item
            selectItem(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps to open or close the drawer; other items fall
        // through to the parent.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle action bar actions click
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after state restore, so the indicator matches whether the restored drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Maps a drawer position to a fragment and title, then replaces the content container.
     * Position 2 leaves fragment null, so after opening the web page the else branch logs, the
     * drawer stays open and the checked entry doesn't move.
     */
    private void selectItem(int position) {

        Fragment fragment = null;


        switch (position) {
            case 0:
                fragment = ChannelFragment.newInstance();
                getSupportActionBar().setTitle(getResources().getString(R.string.channel_label));
                break;
            case 1:
                fragment = BookmarkedFragment.newInstance();
                setActionBarTitle(getResources().getString(R.string.bookmark_label));
                break;
            case 2://facebook
                // Starting a VIEW intent for an https URI needs an app that handles it; with none,
                // startActivity throws ActivityNotFoundException.
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.setData(Uri.parse("https://www.facebook.com/"));
                startActivity(newIntent);
                break;
            case 3:
                fragment = AboutUsFragment.newInstance();
                setActionBarTitle(getResources().getString(R.string.about_us_label));
                break;

        }

        // update selected item and title, then close the drawer
        if (fragment != null) {
            // Each selection uses a fresh transaction that replaces whatever the container holds,
            // including the initial FragmentTabLayout; nothing goes on the back stack, so Back
            // doesn't return to the earlier fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
            // setItemChecked highlights the entry and setSelection scrolls the list to it.
            drawerList.setItemChecked(position, true);
            drawerList.setSelection(position);
            drawerLayout.closeDrawer(drawerList);
        } else {
            // error in creating fragment
            Log.e("HomeActivity", "Error creating fragment");
        }
    }

}
