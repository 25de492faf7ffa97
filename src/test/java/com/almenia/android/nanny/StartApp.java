/*
 * Launches the app on a PhoneHost and lets it run for about 1.5 s. It then prints every visible
 * non-empty text, saves a PNG of the window and stops the host. The target directory must already
 * exist, or FileOutputStream throws.
 */
package com.almenia.android.nanny;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a phone would, prints the texts of its first screen and draws it to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PhoneHost host = new PhoneHost();
        MainActivity activity = host.launch();
        // A condition that is never true turns waitFor into a 1.5 s run of the looper alongside
        // the app's threads; the false result is ignored.
        host.waitFor(() -> false, 1500);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap is sized from the laid-out decor view; NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.stop();
    }

    /**
     * Walks depth first, and a view that is INVISIBLE or GONE hides its whole subtree. Buttons and
     * edit fields are TextViews, so their labels print too.
     */
    static void printTexts(View view) {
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
