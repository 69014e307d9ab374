/*
 * Runs as a JUnit test but asserts nothing. Native graphics mode makes the decor view draw real
 * pixels into the bitmap, which is then written as a PNG. Each list row is printed in Phone.labels
 * form, for example "Chat [ ]".
 */
package com.dorledor.sideloadremover;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README): puts three sideloaded apps on the Robolectric phone, starts the app
 * as the launcher does, saves its screen as target/start.png and prints the rows of the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityExample {

    @Test
    public void start() throws Exception {
        Phone.install("com.example.chat", "Chat");
        Phone.install("com.example.maps", "Maps");
        Phone.install("org.example.notes", "Notes");
        MainActivity activity = Phone.start().get();

        View screen = activity.getWindow().getDecorView();
        // The decor view already has its size here, because setup inside Phone.start has laid out
        // the window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. Nothing here creates the target
        // directory, so FileOutputStream fails if it is missing.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        for (String row : Phone.labels(Phone.rows(activity))) {
            System.out.println(row);
        }
    }
}
