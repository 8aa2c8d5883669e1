package com.galtenia.rotilaousku.anak.terbaru;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Must run after super.onCreate, which sets up the preference manager.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            // Install the inflated screen as the root and request a bind if it changed.
            PreferenceScreen newPreferencesRoot = this.a_4.a(d_3, b());
            android.support.v7.preference.d preferenceManager = this.a_4;
            boolean rootChanged;
            if (newPreferencesRoot != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = newPreferencesRoot;
                rootChanged = true;
            } else {
                rootChanged = false;
            }

            if (rootChanged && newPreferencesRoot != null) {
                this.b = true;
                // The hasMessages check keeps at most one message 1 queued, however often the root
                // changes.
                if (this.c_3 && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }

            // onResume dereferences this without a null check, so the screen must hold a
            // ListPreference under this key. Another type throws ClassCastException here.
            this.playModePreference = (ListPreference) this.b().b("DEFAULT_PLAY_MODE");
        }
    }

    /**
     * Stops listening for changes to the default play mode choice.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregister for notice of state changes to the default play mode choice.
        SharedPreferences defPreferences = android.support.v7.preference.d.a(getActivity());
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
        this.playModePreference.a((CharSequence)
                this.playModePreference.f().toString());

        // Listen for changes to the default play mode choice.
        SharedPreferences defPreferences = android.support.v7.preference.d.a(getActivity());
        if (defPreferences != null) {
            defPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // If a list choice changes while in Preferences, update its summary.
        Preference pref = this.a(key);
        // Only list preferences get a new summary. Other keys, and keys with no preference on this
        // screen, are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listP = (ListPreference) pref;
            pref.a(listP.f()); // Set summary to current value
        }
    }
}
