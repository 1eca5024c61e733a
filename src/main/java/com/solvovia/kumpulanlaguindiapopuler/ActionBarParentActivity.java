package com.solvovia.kumpulanlaguindiapopuler;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

/**
 * Base of the screens with a toolbar. Its menu holds the players' bookmark and download buttons,
 * all hidden until a player's onPrepareOptionsMenu shows the ones that fit the current track.
 */
public class ActionBarParentActivity extends AppCompatActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
