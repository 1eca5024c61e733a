/*
 * Shows the about_us_content string through ContentFragment by putting it into the arguments just
 * before ContentFragment builds its view.
 */
package com.solvovia.kumpulanlaguindiapopuler.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;

/**
 * Shows the about text through ContentFragment.
 */
public class AboutUsFragment extends ContentFragment {

    public static AboutUsFragment newInstance() {
        AboutUsFragment fragment = new AboutUsFragment();
        // An empty Bundle, so that onCreateView has arguments to put the text into; create the
        // fragment through this method.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must come before the super call, which shows the text stored under EXTRA_CONTENT.
        getArguments().putString(IntentExtras.EXTRA_CONTENT, getString(R.string.about_us_content));
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
