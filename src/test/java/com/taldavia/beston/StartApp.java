/*
 * Starts the app through launchApp, then walks the window's view tree depth first. It draws the
 * decor view into an ARGB bitmap the size of the window and writes it out as PNG at full quality.
 * Native graphics mode has Robolectric render real pixels, so the saved picture is not blank.
 */
package com.taldavia.beston;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavia.beston.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: the app from SplashActivity, as Android launches it. Prints the
 * screen it lands on (activity and visible texts) and saves a picture of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        HomeActivity home = launchApp();
        View screen = home.getWindow().getDecorView();
        System.out.println("Screen: " + home.getClass().getName());
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, otherwise opening the stream throws.
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved target/start-screen.png");
    }

    private static void printTexts(View view) {
        // Groups are searched child by child. A leaf prints only if it is a TextView that is shown
        // and non-empty, so texts on hidden tabs are skipped.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
    }
}
