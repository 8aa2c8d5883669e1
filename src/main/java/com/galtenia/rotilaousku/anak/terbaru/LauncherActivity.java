/*
 * Shows a ListView of the launcher titles. On a tap it starts the activity whose class name sits
 * at the same position in the parallel class array, except for the store entry, which runs the
 * Market236414 intent instead.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

/**
 * The app's start: lists the screens (R.array.launcher_titles) and opens the one tapped
 * (R.array.launcher_classes; the store link runs Market236414).
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity, e.g. after rotation, gets a non-null bundle, so the session is not
        // built twice.
        if (savedInstanceState == null) {
            // The analytics session starts once, at launch.
            new FlurryAgent.Builder().withListener(new AppLaunchListener())
                    .build(this, getString(R.string.flurry_api_key));
        }
        // Must match launcher_titles in length and order; a tap on a title with no class entry
        // would throw ArrayIndexOutOfBoundsException.
        classNames = getResources().getStringArray(R.array.launcher_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Market236414.class.getName().equals(classNames[position])) {
            new Market236414().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, classNames[position]));
        }
    }
}
