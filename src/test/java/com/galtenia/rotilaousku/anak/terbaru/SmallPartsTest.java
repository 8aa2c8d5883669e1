/*
 * Gathers single-behaviour checks of small app classes: the Glide module read from the manifest,
 * analytics events for launch and page views, the store link's choice between market and web uris,
 * nested scrolling from the web view, and the aspect-ratio image view's measuring. Each test
 * builds its subject against the Robolectric application and asserts on framework state or on
 * events recorded by ShadowFlurryAgent.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideStartAppliesTheManifestModule() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // PREFER_ARGB_8888 shows the module's options were applied when Glide.get built the
        // instance.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }

    @Test
    @Config(shadows = ShadowFlurryAgent.class, instrumentedPackages = "com.flurry.android")
    public void theLaunchAndPageViewsAreLoggedWithThePackage() {
        new FlurryAgent.Builder().build(app, "test");
        // Clearing after the agent is built drops anything logged during its setup, so index 0 is
        // the launch event.
        ShadowFlurryAgent.events.clear();
        new AppLaunchListener().onSessionStarted();
        FlurryAnalytics.logPageView("");
        assertEquals("app_launch", ShadowFlurryAgent.events.get(0).getKey());
        assertEquals("page_view", ShadowFlurryAgent.events.get(1).getKey());
        // An empty type is left out.
        assertEquals(Collections.singletonMap("package_name", app.getPackageName()),
                ShadowFlurryAgent.events.get(1).getValue());
    }

    @Test
    public void marketLinkOpensThePlayUriOrFallsBackToTheWebLink() {
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // first call must fall back to the web link.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        new Market236414().runIntent(app);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        // Once the market uri resolves as well, it is chosen over the web link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new android.content.pm.ResolveInfo());
        new Market236414().runIntent(app);
        assertEquals(market.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void nestedScrollReportsTheConsumedDistance() {
        final int[] reported = new int[2];
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                reported[0] = dyConsumed;
                reported[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(app, null);
        parent.addView(webView);
        // Starting 10 pixels down gives the web view exactly 10 pixels it can scroll back.
        webView.scrollTo(0, 10);
        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 100, 0));
        // The finger moves from y 100 to 130, a delta of -30: the view consumes -10 to reach the
        // top and passes the other -20 to the parent.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 130, 0));
        assertEquals(-10, reported[0]);
        assertEquals(-20, reported[1]);
    }

    @Test
    public void imageViewSizesItselfByItsRatio() {
        AspectRatioImageView view = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        // A 200 by 100 drawable is 2:1, so an exact width of 300 gives height 150, well under the
        // 1000 limit.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }
}
