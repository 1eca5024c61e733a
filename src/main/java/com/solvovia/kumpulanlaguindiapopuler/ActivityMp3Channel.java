package com.solvovia.kumpulanlaguindiapopuler;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.solvovia.kumpulanlaguindiapopuler.fragments.LirikListFragment;

/**
 * An album: its title in the toolbar and its song list below. ChannelFragment opens it with "key"
 * = {title, path}.
 */
public class ActivityMp3Channel extends ActionBarParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_activity_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        String[] details = getIntent().getStringArrayExtra("key");
        setActionBarTitle(details[0]);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new LirikListFragment()).commit();
        }
    }
}
