/*
 * Serves the test media from the classpath's /media folder at the media.server address, opens one
 * screen and reports what it shows, then stops the server whatever happens. show() resolves the
 * screen name in this package and lets the main looper settle. It then prints each visible,
 * non-empty text depth first and draws the window's root view into a PNG. Native graphics mode
 * makes that drawing produce real pixels.
 */
package com.car.insurance.music.queen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: it opens the launcher, or the screen named by -Dscreen, in
 * Robolectric, prints the texts that it shows and saves a screenshot to target/screenshot.png.
 * The media stand-in serves the remote stations, playlists and files meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaServer media = new MediaServer(System.getProperty("media.server"), new File(getClass().getResource("/media").toURI()));
        media.start();
        try {
            // Without -Dscreen, the launcher, MainActivity, is shown.
            show(System.getProperty("screen", "MainActivity"));
        } finally {
            media.stop();
        }
    }

    private static void show(String screen) throws Exception {
        Class<? extends Activity> type = Class.forName(StartApp.class.getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        // a screen opens from the launcher, with the app's services run as Android would
        Activity activity = type == MainActivity.class ? Robolectric.setupActivity(type) : new AppHost().open(type);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        printTexts(root);
        // Uses the root view's laid-out size; a view that has not been laid out has zero size, and
        // createBitmap throws.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children, so hidden texts are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
