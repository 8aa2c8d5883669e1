/*
 * Looks up the app's label resource id from the manifest and turns a resource id into its string;
 * callers chain the two to get the name.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Context;

/**
 * The app's name, for texts such as "Listening to" when there is nothing else to name.
 */
public final class AppUtils
{
    private AppUtils()
    {
    }

    // The label resource of the application in the manifest.
    public static int getAppLabelRes(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelRes)
    {
        return context.getString(labelRes);
    }
}
