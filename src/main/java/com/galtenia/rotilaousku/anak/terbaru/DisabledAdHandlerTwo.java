/*
 * Ad handler whose overrides all ignore their arguments and return constants: ad type 0, and false
 * for enabled, view eligibility and whether to show an ad.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledAdHandlerTwo extends AdHandlerBase {

    @Override
    protected final int getAdType() {
        return 0;
    }

    @Override
    protected final boolean isAdEnabled() {
        return false;
    }

    @Override
    protected final boolean isViewEligible(final Activity activity,
                                           final View mainContentView) {
        return false;
    }

    @Override
    public final boolean shouldShowAd(final Activity activity,
                                      final ViewGroup parentView,
                                      final int styleRes) {
        // Returns false for any activity, parent or style, including null ones.
        return false;
    }
}
