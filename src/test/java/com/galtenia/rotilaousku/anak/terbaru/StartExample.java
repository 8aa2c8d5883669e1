/*
 * Launches whatever activity the manifest marks as launcher, then prints each list entry and
 * writes a PNG of the whole window. The media player shadow gives every data source a ten-second
 * track, so playback started during startup finds media info. Native graphics mode makes the final
 * draw produce real pixels rather than an empty bitmap.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would, with Robolectric as its host: run it with
 * {@code mvn -B test -Dtest=StartExample}. It prints the launcher's entries and saves a picture
 * of the launcher to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The host's part: every track the player is given plays for ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Ten seconds of duration and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        // Asking the package manager follows the manifest's launcher entry rather than naming an
        // activity class here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // The launch intent is passed so the activity sees the same intent a device launch would
        // give it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted during setup so the list is filled before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Entry " + i + ": " + list.getItemAtPosition(i));
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, so target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launcher.png");
    }
}
