/*
 * Brings up the local stub backend that the app's rbs_url points at, at most once per JVM. It is
 * called from the Surefire run-start hook and again by tests, where a second call finds the port
 * already answering. waitFor and await let tests pump the Robolectric main looper until a
 * condition holds or an asynchronous SDK callback arrives.
 */
package com.cyvofen.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.rennozo.android.error.RennozoException;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts stubs/server.py once per test JVM on the port that rbs_url names, and waits for the app.
 * Surefire runs it as a listener, so the backend answers before the first application starts.
 */
public final class TestBackend extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    /**
     * Reads the port from rbs_url in the resources, so it can run before the application starts.
     */
    public static synchronized void start() throws Exception {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), "UTF-8");
        // Takes the digits after the last colon in the rbs_url value, so a value ending in
        // :8080/api gives port 8080.
        Matcher url = Pattern.compile("name=\"rbs_url\">[^<]*:(\\d+)").matcher(strings);
        url.find();
        int port = Integer.parseInt(url.group(1));
        // With the method synchronized, this check keeps a second caller from launching a second
        // server.
        if (answers(port)) {
            return;
        }
        final Process server = new ProcessBuilder("python3", new File("stubs/server.py").getAbsolutePath(),
                "--port", String.valueOf(port)).inheritIO().start();
        // The server process is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls up to 100 times, 100 ms apart (about 10 s), then returns whether the port answers
        // or not.
        for (int i = 0; i < 100 && !answers(port); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * A completed TCP connect on the loopback address counts as answering, and the socket is
     * closed at once.
     */
    private static boolean answers(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after 20 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs all due main-looper work on each pass, so callbacks posted by background
            // threads are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Runs an SDK call and returns its result, or throws its failure. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Consumer<RBSBaseManager.Listener<T>> call) throws Exception {
        // The result is wrapped in a one-element array, so a null success value, as with Void,
        // still marks the call as done.
        AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        call.accept(new RBSBaseManager.Listener<T>() {
            @Override
            public void onSuccess(T value) {
                result.set(new Object[] {value});
            }

            @Override
            public void onFailure(RennozoException e) {
                result.set(new Object[] {e});
            }
        });
        waitFor(() -> result.get() != null);
        // A failure is rethrown as the same RennozoException the SDK passed to onFailure.
        if (result.get()[0] instanceof RennozoException) {
            throw (RennozoException) result.get()[0];
        }
        return (T) result.get()[0];
    }
}
