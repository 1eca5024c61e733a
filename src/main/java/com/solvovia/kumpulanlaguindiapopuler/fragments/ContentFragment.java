/*
 * Shows text passed in the fragment arguments under IntentExtras.EXTRA_CONTENT, parsed as HTML.
 */
package com.solvovia.kumpulanlaguindiapopuler.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvovia.kumpulanlaguindiapopuler.R;
import com.solvovia.kumpulanlaguindiapopuler.constants.IntentExtras;

public class ContentFragment extends Fragment {
    private String content;
    int scrollOffset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_fragment_layout, container, false);

        // Without arguments the TextView keeps whatever text the layout gives it.
        if (getArguments() != null) {
            content = getArguments().getString(IntentExtras.EXTRA_CONTENT);

            TextView textView = (TextView) view.findViewById(R.id.content);
            // toString() keeps only the plain text of the parsed HTML, so tags are dropped and no
            // styling spans reach the TextView.
            textView.setText(Html.fromHtml(content).toString());

        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
