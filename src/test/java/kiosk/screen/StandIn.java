package kiosk.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: runs the database stand-in (stubs/database.js) and the main looper as Android would. */
public final class StandIn {
    static final String URL = "http://127.0.0.1:9123";
    private static Process server;

    private StandIn() {
    }

    /**
     * The host's part: Android's HTTP stack sends PATCH (the app's pings use it), the JVM's
     * HttpURLConnection refuses it, so PATCH is added to the methods that it accepts.
     */
    static void allowPatch() throws Exception {
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        List<String> names = new ArrayList<>(Arrays.asList((String[]) unsafe.getObject(base, offset)));
        if (!names.contains("PATCH")) names.add("PATCH");
        unsafe.putObject(base, offset, names.toArray(new String[0]));
    }

    /** Starts the database stand-in with an empty tree, passing on its start options (e.g. --deny path). */
    static void start(String... options) throws Exception {
        stop();
        List<String> command = new ArrayList<>(Arrays.asList("node", "stubs/database.js"));
        command.addAll(Arrays.asList(options));
        server = new ProcessBuilder(command).redirectOutput(new File("target/database.log")).redirectErrorStream(true).start();
        for (int i = 0; i < 100; i++) {
            try {
                request("GET", "", null);
                return;
            } catch (UncheckedIOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("database stand-in did not start");
    }

    static void stop() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** A REST call to the stand-in, e.g. request("PUT", "activate/abc", "\"owner\""): the body it answers. */
    static String request(String method, String path, String body) {
        try {
            return send(method, path, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String send(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + "/" + path + ".json").openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * The host's part of starting an activity: as Android does, an activity that finishes in
     * onCreate is destroyed without being started.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).create();
        return controller.get().isFinishing() ? controller.destroy() : controller.start().postCreate(null).resume().visible();
    }

    /** The host's part of a page load: the WebView's client hears that the last loaded page started and finished. */
    static void loadPage(WebView view) {
        ShadowWebView page = shadowOf(view);
        page.getWebViewClient().onPageStarted(view, page.getLastLoadedUrl(), null);
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
    }

    /** Takes an activity that a test left running through the rest of its life, so that its listeners go. */
    static void close(ActivityController<?> controller) {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds; false after the timeout. */
    static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            last = step(last);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper with its clock moved on by the real time since the last step: the time of this one. */
    static long step(long last) {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(now - last, 1000)));
        return now;
    }
}
