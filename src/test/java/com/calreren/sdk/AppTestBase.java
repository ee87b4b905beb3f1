package com.calreren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calreren.example.ExampleApp;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import backend.BackendServer;

/**
 * Runs the SDK as the program joins it: the example host app initialises it against the stand-in
 * backend (a fresh copy of src/test/resources/backend per test class), then a test launches
 * JGOMainActivity and drives the host's side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public abstract class AppTestBase {

    /**
     * Shared by all tests of a class; it is started once before them and stopped after the last.
     */
    protected static BackendServer server;
    /**
     * Temp directory holding this class's copy of the backend data, so serve writes never touch
     * src/test/resources.
     */
    protected static File data;

    @BeforeClass
    public static void startServer() throws Exception {
        // Reset before the first test as well, so static state left by an earlier class in the
        // same JVM does not carry over.
        resetSingletons();
        data = Files.createTempDirectory("backend").toFile();
        Path from = Paths.get("src/test/resources/backend");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so each directory exists before
            // files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                // The source root relativizes to an empty path and maps to the temp directory
                // itself; the path goes through a string so it resolves in the target's file
                // system.
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        server = new BackendServer(data).start();
        // Set here, before any test's Application.onCreate, because ExampleApp reads it there.
        ExampleApp.server = server.address();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The SDK keeps process-wide singletons; a new test gets a new process's worth of them. */
    @After
    public void resetSingletonsAfter() throws Exception {
        resetSingletons();
    }

    protected ActivityController<JGOMainActivity> launch() {
        // Runs the activity through create, start, resume and visible on the main looper.
        return Robolectric.buildActivity(JGOMainActivity.class).setup();
    }

    /** Lets wall-clock time pass with the looper running, as between a person's taps (the SDK's tap guards read it). */
    protected static void pause(long millis) {
        // For example, pause(300) keeps running 20 ms looper rounds until at least 300 ms of real
        // time have passed.
        long from = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - from >= millis);
    }

    /**
     * Runs the main looper until the condition holds (the SDK answers on background threads); the
     * device clock moves on with it, so posted delays and the SDK's time checks pass as on a device.
     */
    protected static boolean waitFor(BooleanSupplier condition) {
        // Gives up after 15 s of real time and returns false; callers assert on the result.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The looper idles before each check, so even a condition that already holds costs one
            // 20 ms step.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /** Writes a data file of the stand-in backend, e.g. "fences.json". */
    protected static void serve(String name, String json) throws Exception {
        // Replaces any existing file of that name in the class's backend copy.
        Files.write(new File(data, name).toPath(), json.getBytes("UTF-8"));
    }

    protected static void resetSingletons() throws Exception {
        // Finds the compiled-classes root from where CalrerenCore.class was loaded, so the walk
        // covers every class under com/calreren/sdk there.
        String me = "com/calreren/sdk/infra/CalrerenCore.class";
        String url = ClassLoader.getSystemResource(me).toURI().getPath();
        // For example, a path ending in classes/com/calreren/sdk/infra/CalrerenCore.class, cut by
        // the resource name's length, leaves the directory ending in classes/.
        Path root = Paths.get(url.substring(0, url.length() - me.length()));
        try (Stream<Path> files = Files.walk(root.resolve("com/calreren/sdk"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = root.relativize(p).toString();
                if (!name.endsWith(".class")) {
                    continue;
                }
                // Drops the 6 characters of ".class" and turns separators into dots, so
                // com/calreren/sdk/sensors/WebBridge.class becomes
                // com.calreren.sdk.sensors.WebBridge; initialize is false so loading runs no
                // static initialisers.
                Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'),
                        false, AppTestBase.class.getClassLoader());
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // A static non-final field of the class's own type counts as a singleton and
                    // is nulled, as with WebBridge.instance, so the next getInstance builds a
                    // fresh one.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    } else if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == boolean.class) {
                        // process-wide flags (settings loaded, an animation running) start false
                        f.setAccessible(true);
                        f.setBoolean(null, false);
                    }
                }
            }
        }
    }
}
