package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the maximum bitmap width and height of a hardware accelerated
 * canvas in {@link TextureLimits} on its first draw, then stops drawing.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A ViewGroup skips onDraw by default. Clearing the flag lets the first draw reach onDraw
        // so the limits are recorded.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /**
     * Retrieve maximum width and height, if hardware accelerated, then stop
     * drawing. We don't need draw calls.
     *
     * @param canvas The caller's canvas.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Might be called from a software rendering context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Set on every path, so the limits are only tried on the first draw, even if it was
        // software-rendered.
        setWillNotDraw(true); // Stop further drawing.
    }
}
