/*
 * Two plain static ints with no locking. Readers see whatever the layout last wrote.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout recorded it
 * (0 until then).
 */
public final class TextureLimits {

    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
