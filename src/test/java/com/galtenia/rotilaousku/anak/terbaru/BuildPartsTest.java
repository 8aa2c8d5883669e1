/*
 * Checks three small helpers on Robolectric: a layout that turns off its own drawing once it has
 * drawn, a runnable that starts an animation only on a view that is shown, and four ad handlers
 * that always decline to show an ad. Each test builds its subject directly against the application
 * or a set-up activity and asserts on state the framework exposes.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildPartsTest {

    @Test
    public void maxTextureSizeLayoutStopsDrawingAfterItsFirstDraw() {
        MaxTextureSizeLinearLayout layout =
                new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // Checking first that the new layout draws proves the later true comes from the draw call
        // and not from construction.
        assertFalse(layout.willNotDraw());
        // A 4 by 4 bitmap is enough, since only the draw call matters and not what is painted.
        layout.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void animationStarterStartsOnlyOnAViewThatIsShown() {
        View shown = new View(RuntimeEnvironment.getApplication());
        View gone = new View(RuntimeEnvironment.getApplication());
        gone.setVisibility(View.GONE);
        new AnimationStarter(shown, new AlphaAnimation(0f, 1f)).run();
        new AnimationStarter(gone, new AlphaAnimation(0f, 1f)).run();
        // getAnimation is non-null only once an animation was set on the view, so a null on the
        // gone view shows the starter skipped it.
        assertNotNull(shown.getAnimation());
        assertNull(gone.getAnimation());
    }

    @Test
    public void disabledAdHandlersNeverShowAnAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        AdHandlerBase[] handlers = {new DisabledAdHandlerOne(), new DisabledAdHandlerTwo(),
                new DisabledAdHandlerThree(), new DisabledAdHandlerFour()};
        for (AdHandlerBase handler : handlers) {
            // Every handler gets the same activity, an empty parent and zero, and must answer
            // false.
            assertFalse(handler.shouldShowAd(activity, parent, 0));
        }
    }
}
