/*
 * Each lookup resolves one attribute through obtainStyledAttributes on the given context's theme,
 * then recycles the TypedArray before returning. getThemedContext wraps a context in another
 * theme, so the colour helpers can read that theme instead.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from a context's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    // The colour that the attribute names in the context's theme, or 0 when it names none.
    public static int getThemeColor(Context context, int attr)
    {
        return getColor(context, attr, 0);
    }

    // The resource that the attribute refers to, such as a theme, or 0 when it refers to none.
    public static int getThemeResourceId(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // An attribute that holds a plain value rather than a reference gives the 0 default.
        int resourceId = values.getResourceId(0, 0);
        // Recycled right after the read, since the array is not touched again.
        values.recycle();

        return resourceId;
    }

    public static Context getThemedContext(Context context, int themeRes)
    {
        // The wrapper lays themeRes over the base context's theme. Pass its result to
        // getPrimaryColor or getSecondaryColor to read that theme's colours.
        return new ContextThemeWrapper(context, themeRes);
    }

    // The theme's primary text colour, used for active icons.
    public static int getPrimaryColor(Context themed)
    {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    // The theme's secondary text colour, used for inactive icons, or the fallback without one.
    public static int getSecondaryColor(Context themed, int fallback)
    {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Shared by all the colour lookups. The fallback comes back when the theme does not define the
     * attribute.
     */
    private static int getColor(Context context, int attr, int fallback)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // For a colour-state-list attribute such as textColorPrimary, getColor returns that list's
        // default colour.
        int color = values.getColor(0, fallback);
        values.recycle();

        return color;
    }
}
