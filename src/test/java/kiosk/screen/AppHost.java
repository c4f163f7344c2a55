/*
 * Each pass of the endless loop advances the looper to real time and applies at most one input
 * line. It swaps the controller for any started activity of this app and tears the current
 * activity down once it finishes. It gives each new WebView client one page load, and prints the
 * screen only when its description changed. The controller and the last client seen carry over
 * from pass to pass, and input lines come from a daemon reader thread through a concurrent queue.
 */
package kiosk.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Not a test: the host that README's run command starts. It launches MainActivity the way Android
 * launches the manifest's launcher, then does only the host's part: runs the main looper with the
 * clock in step with real time, starts the activities the app starts, loads the web pages it opens
 * (the WebView's client hears the page start and finish), and prints what the screen
 * shows whenever it changes. Lines appended to target/app-input press views: "click bSetWifi", "back".
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Filled by the reader thread and drained by the loop; one line is polled per pass, so each
     * press gets a looper step of its own.
     */
    private final ConcurrentLinkedQueue<String> input = new ConcurrentLinkedQueue<>();

    @Test
    public void run() throws Exception {
        StandIn.allowPatch();
        File inputFile = new File("target/app-input");
        // Starting from an empty file means no command left from an earlier run is replayed.
        inputFile.delete();
        inputFile.createNewFile();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new FileReader(inputFile))) {
                while (true) {
                    String line = in.readLine();
                    // At end of file the reader sleeps and tries again instead of stopping, which
                    // is how lines appended later get read.
                    if (line == null) Thread.sleep(200);
                    else input.add(line.trim());
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> controller = StandIn.launch(MainActivity.class, launch);
        String shown = "";
        WebViewClient client = null;
        long last = System.currentTimeMillis();
        while (true) {
            // step gets the time of the previous pass and returns the new one, so the looper moves
            // by the real time that passed.
            last = StandIn.step(last);
            Thread.sleep(50);
            String line = input.poll();
            if (line != null) press(controller.get(), line);
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("== started " + started);
                String target = started.getComponent() == null ? "" : started.getComponent().getClassName();
                // Only this app's activities are launched; intents for system screens or without a
                // component are just printed.
                if (target.startsWith("kiosk.screen.")) {
                    // The old activity is finished and destroyed before the new one starts, so the
                    // controller always follows the activity on screen.
                    if (!controller.get().isFinishing()) controller.get().finish();
                    if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
                    controller = StandIn.launch(Class.forName(target).asSubclass(Activity.class), started);
                }
            }
            // An activity that finished without starting another is torn down here; the
            // isDestroyed check keeps later passes from destroying it again.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
                System.out.println("== " + controller.get().getClass().getSimpleName() + " finished");
            }
            WebView page = controller.get().findViewById(R.id.wvWebapp);
            // Comparing with the last client seen gives each client exactly one loadPage, also
            // when a later page sets a new client.
            if (page != null && shadowOf(page).getWebViewClient() != null && shadowOf(page).getWebViewClient() != client) {
                client = shadowOf(page).getWebViewClient();
                System.out.println("== page " + shadowOf(page).getLastLoadedUrl());
                StandIn.loadPage(page);
            }
            String now = controller.get().isDestroyed() ? "" : describe(controller.get().getWindow().getDecorView(), new StringBuilder()).toString();
            if (!now.equals(shown)) {
                shown = now;
                System.out.println("== screen of " + controller.get().getClass().getSimpleName() + "\n" + now);
            }
        }
    }

    private static void press(Activity activity, String line) {
        if (line.equals("back")) {
            activity.onBackPressed();
            return;
        }
        // Any other line is taken as a view id name, with or without the leading click word.
        String name = line.replaceFirst("^click\\s+", "");
        View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        if (view == null) System.out.println("== no view " + name);
        else view.performClick();
    }

    // Each shown view that has an id, with its text or image.
    private static StringBuilder describe(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) return out;
        // Ids above 0x7f000000 are the app's own resource ids, so framework views that carry ids
        // stay out of the listing.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            out.append("  ").append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) out.append(": ").append(((TextView) view).getText().toString().replace("\n", " | "));
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int drawable = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                out.append(" [").append(drawable > 0 ? view.getResources().getResourceEntryName(drawable) : "image").append(']');
            }
            if (view.getRotation() != 0) out.append(" (turned ").append(view.getRotation()).append(')');
            out.append('\n');
        }
        // The video view's children are not walked, which keeps the player's inner views out of
        // the output.
        if (view instanceof ViewGroup && view.getId() != R.id.pvVideo) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
