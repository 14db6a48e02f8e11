/*
 * Starts the app as the other tests do and prints every visible non-empty text on the first
 * screen. It then draws the window's decor view into a bitmap and saves it as a PNG. Native
 * graphics mode makes the drawing real, and the qualifiers fix a 360 by 640 dp extra-high-density
 * screen so the picture has a stable size.
 */
package br.com.alritor.tracker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): Robolectric, the app's host here, starts the app from its manifest as Android
 * would; this prints the texts on the screen and saves a picture of it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends TrackerTestCase {

    @Test
    public void startTheApp() throws Exception {
        View screen = start().getWindow().getDecorView();
        printTexts(screen);

        // The bitmap takes the decor view's laid-out size, which the qualifiers set.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist; otherwise FileOutputStream throws.
        try (OutputStream png = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Tela salva em target/screen.png");
    }

    private static void printTexts(View view) {
        // Returning here also skips every child of a hidden group.
        if (view.getVisibility() != View.VISIBLE) return;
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
