/*
 * Uses AppTestBase's class-wide backend and launch helper to bring up the main activity. It waits
 * for a scene, then keeps the looper and the wall clock moving for three seconds. Finally it
 * reports the backend's recorded calls and the current scene on standard output and renders the
 * window into a PNG file.
 */
package com.calreren.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * The start (README, "Start"): the stand-in backend serves a copy of src/test/resources/backend on a
 * free loopback port, the example host app starts the SDK, JGOMainActivity is launched and its
 * start-up flow fetches and shows the first scene. Prints which scene shows and the server's calls,
 * and saves a picture of the screen to target/start.png. Asserts nothing; not a test (the name
 * keeps it out of the normal test run).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup takes the activity through create, start, resume and visible; the wait then lasts
        // until a scene is current.
        JGOMainActivity activity = launch().get();
        waitFor(() -> activity.getCurrentScene() != null);
        // then lets the program run for a few seconds as a device would (the clock moves on too)
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            // Each round advances the looper clock 20 ms and sleeps 20 ms of real time, so both
            // posted delays and wall-clock checks move on; that is about 150 rounds in the 3 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("Stand-in server http://" + server.address() + " (a copy of src/test/resources/backend)");
        for (BackendServer.Call call : server.calls()) {
            String line = "  fetched " + call.endpoint + " " + call.params;
            // A line over 160 characters is cut to 157 plus three dots: a 200-character line
            // prints as exactly 160.
            System.out.println(line.length() > 160 ? line.substring(0, 157) + "..." : line);
        }
        // Prints none when no scene is current.
        System.out.println("Scene showing: " + (activity.getCurrentScene() == null ? "none"
                : activity.getCurrentScene().getId() + " (content " + activity.getCurrentScene().getContentKey() + ")"));
        View screen = activity.getWindow().getDecorView();
        // The picture takes the decor view's laid-out size and is drawn with full ARGB colour.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start.png");
        // Creates target if it is missing; PNG is lossless, so the quality value 100 has no
        // effect.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
