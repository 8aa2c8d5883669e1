package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity that hosts the podcast preferences.
 */
public class PodcastPreferences extends AppCompatActivity
{
    /**
     * The toolbar used as the action bar.
     */
    protected Toolbar toolbar;

    /**
     * Fetches the user's default play mode from preferences.
     *
     * @param activityContext The current Activity context.
     * @return The default play mode, <code>PlayerMode.STREAM</code> if no preferences are available.
     */
    public static PlayerMode getDefaultPlayMode(Context activityContext)
    {
        PlayerMode defaultMode = PlayerMode.STREAM;
        // The default shared preferences of the context.
        SharedPreferences defPreferences = PreferenceManager.getDefaultSharedPreferences(activityContext);
        if (defPreferences != null) {
            String prefsValue = defPreferences.getString(
                    "DEFAULT_PLAY_MODE",
                    PlayerMode.STREAM.name());
            // Throws IllegalArgumentException if the stored string is not a PlayerMode name.
            // STREAM is used only when the key is absent.
            return PlayerMode.valueOf(prefsValue);
        }
        return defaultMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Replace rather than add, so a recreated activity does not stack a second fragment over
        // the restored one.
        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                                   .commit();

        // Use the toolbar as the action bar and set it up
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may lack a toolbar. The activity's own action bar, if any, is used then.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish(); // Quit when this button is pressed
                break;
        }
        // Home finishes the activity and still passes the item on to super.
        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Detaches from the ad manager every time the activity stops, not only when it finishes.
        AdManager.detach(this);
    }
}
