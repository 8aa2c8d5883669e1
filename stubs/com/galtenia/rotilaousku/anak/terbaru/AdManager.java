package com.galtenia.rotilaousku.anak.terbaru;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads no ads and leaves the screens'
 * ad slot empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadBanner(Activity activity, LinearLayout contentAdLayout)
    {
    }

    public static void refresh()
    {
    }

    public static void detach(Activity activity)
    {
    }

    public static void release()
    {
    }
}
