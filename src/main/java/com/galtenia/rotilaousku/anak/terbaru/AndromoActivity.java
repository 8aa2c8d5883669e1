/*
 * Shared lifecycle of the audio screens: onCreate has the subclass set its layout, then, if
 * enabled, finds the toolbar and installs it as the action bar; onPostCreate reads its colours for
 * onToolbarSwatchReady; onStart logs the page view. Subclasses fill in the abstract hooks and must
 * build their views inside setContentView, since the toolbar lookup and the colour reading both
 * come after it.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Base of the audio screens. It sets the screen's content view, puts the screen's Toolbar up as
 * the action bar, hands the toolbar's colours to the screen, adds the preferences item to every
 * options menu, takes Up to the parent screen and reports each page view. Dialog ids 2 and 3
 * belong to the screens.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Null when the screen turns the toolbar off or its layout has no R.id.toolbar; onPostCreate
     * then reports -1 for both colours.
     */
    protected Toolbar toolbar;

    /**
     * Answers whether the app's theme is the named one.
     */
    public static class ThemeHelper
    {
        public boolean isReachable(Activity activity, String name)
        {
            return name.equals(activity.getString(R.string.app_theme));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screens look up their views right after this returns.
        setContentView();

        if (isToolbarEnabled()) {
            // Looked up only after setContentView, because the view lives in the screen's own
            // layout.
            toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar returns the toolbar just installed, so it is not null here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Once the screen has built its views, it gets the toolbar's colour and the colour of its
     * title, -1 for each that is not known.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        int color = -1;
        int textColor = -1;

        if (toolbar != null) {
            // Only a plain colour background gives a colour; any other drawable leaves color at
            // -1.
            if (toolbar.getBackground() instanceof ColorDrawable) {
                color = ((ColorDrawable) toolbar.getBackground()).getColor();
            }

            // The first TextView child found sets the text colour; the loop stops once textColor
            // is no longer -1.
            for (int i = 0; i < toolbar.getChildCount() && textColor == -1; i++) {
                if (toolbar.getChildAt(i) instanceof TextView) {
                    textColor = ((TextView) toolbar.getChildAt(i)).getCurrentTextColor();
                }
            }
        }

        // Called with or without a toolbar, so each screen gets this hook once per creation.
        onToolbarSwatchReady(color, textColor);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every onStart, so coming back to the screen logs another page view.
        FlurryAnalytics.logPageView(getActivityTypeForAnalytics());
    }

    protected void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
    }

    /**
     * Adds the preferences item, shown as an action if there is room when showAsAction is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction)
    {
        // CATEGORY_SECONDARY orders the item after items in the primary category.
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences)
                .setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the first parent screen, which is brought back rather than stacked.
                Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                // If the parent is already in the task, the screens above it are finished instead
                // of a new copy being stacked.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                // This screen is finished even when no parent was on the stack.
                finish();
                return true;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // The hooks each screen fills in.

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Up reads element 0, so the array needs at least one class name wherever Up is enabled.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract void onToolbarSwatchReady(int color, int textColor);
}
