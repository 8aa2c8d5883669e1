/*
 * Gates one ad type: shouldShowAd asks the subclass whether the type is enabled and, only if it
 * is, whether the given parent view is eligible; both must hold for a true result.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Decides whether an ad of one type is shown in a screen.
 */
public abstract class AdHandlerBase {

    protected abstract int getAdType();

    protected abstract boolean isAdEnabled();

    protected abstract boolean isViewEligible(Activity activity, View mainContentView);

    /**
     * True when ads of this type are on and the screen's content view may hold one.
     */
    public boolean shouldShowAd(final Activity activity, final ViewGroup parentView,
                                final int styleRes) {
        return isAdEnabled() && isViewEligible(activity, parentView);
    }
}
