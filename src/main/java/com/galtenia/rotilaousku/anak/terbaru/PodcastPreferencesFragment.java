package com.galtenia.rotilaousku.anak.terbaru;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run after super.onCreate, which sets up the preference manager.
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            // Install the inflated screen as the root; the fragment binds it.
            addPreferencesFromResource(R.xml.podcast_preferences);

            // onResume dereferences this without a null check, so the screen must hold a
            // ListPreference under this key. Another type throws ClassCastException here.
            this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
        }
    }

    /**
     * Stops listening for changes to the default play mode choice.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregister for notice of state changes to the default play mode choice.
        SharedPreferences defPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (defPreferences != null) {
            // Pairs with the registration in onResume, so callbacks arrive only while the fragment
            // is resumed.
            defPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Shows the current play mode choice and listens for changes to it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set the summary to the current choice.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

        // Listen for changes to the default play mode choice.
        SharedPreferences defPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (defPreferences != null) {
            defPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // If a list choice changes while in Preferences, update its summary.
        Preference pref = findPreference(key);
        // Only list preferences get a new summary. Other keys, and keys with no preference on this
        // screen, are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listP = (ListPreference) pref;
            pref.setSummary(listP.getEntry()); // Set summary to current value
        }
    }
}
