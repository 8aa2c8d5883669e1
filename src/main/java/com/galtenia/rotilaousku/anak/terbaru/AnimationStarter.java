/*
 * Runnable that starts a stored animation on a view, holding the view weakly so the view can still
 * be garbage collected.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        final View view = this.viewRef.get();
        final Animation animation = this.animation;
        // Does nothing if the view was collected, the animation is null or the view is GONE; an
        // INVISIBLE view still starts the animation.
        if (view != null && animation != null
                && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
