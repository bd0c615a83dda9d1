/*
 * Launches the app on three solid 240-pixel JPEGs in red, green and blue plus one video, with
 * storage granted, then prints the grid's names and draws the whole screen into a PNG. Native
 * graphics mode makes the drawing produce real pixels, so the saved picture shows the thumbnails.
 */
package com.obbelix.whatsappstatuscollector;

import static com.obbelix.whatsappstatuscollector.Screens.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone's launcher would (mvn -B test -Dtest=StartApp): Android's part is
 * played by Screens, the storage permission granted and a few statuses placed where WhatsApp keeps
 * them. Prints the files that the grid shows and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        reset();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colors[i]);
            // Written directly rather than through status, which would give only 8 by 8 pictures.
            try (FileOutputStream out = new FileOutputStream(new File(whatsAppDir(), "status" + i + ".jpg"))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        status("clip.mp4");

        MainActivity activity = launch(true).get();
        for (String name : shown(activity)) {
            System.out.println(name);
        }
        View screen = activity.getWindow().getDecorView();
        // Drawn only after launch has let loads and work finish, so the grid is complete.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, so target must already exist there, as it
        // does under a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
