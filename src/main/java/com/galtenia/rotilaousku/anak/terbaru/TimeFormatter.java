/*
 * Integer division drops leftover milliseconds, so 65999 also shows as 1:05. Minutes are never
 * split into hours, so 3725000 shows as 62:05.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import java.util.Locale;

/**
 * Formats a playback time for the screens' time labels.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss", for example 65000 as "1:05".
     */
    public static String format(int ms)
    {
        int seconds = ms / 1000;

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
