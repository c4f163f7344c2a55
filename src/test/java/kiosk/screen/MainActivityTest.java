/*
 * link puts a screen node under the owner's path and stores the owner and screen IDs in the APP
 * preferences, which keeps MainActivity from handing over to Activation. The tests then change the
 * node through PUT, PATCH and DELETE requests and wait with StandIn.await for the activity to
 * react. They read back what it wrote to the live and logs paths and to the preferences. tearDown
 * restores the default time zone, which the last test shifts, then closes the activity and stops
 * StandIn.
 */
package kiosk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * owner1 and scr1 match the IDs that link stores; the live and logs paths in the tests use the
     * same pair.
     */
    static final String SCREEN = "users/owner1/screens/scr1";
    /**
     * orientation 90 and showInfoScreen true are what the first tests check on llParent,
     * llInfoScreen and the preferences; rebootScreen 0 is the value a later PATCH changes.
     */
    static final String NODE = "{\"info\":{\"name\":\"Lobby\",\"code\":\"scr1\"},"
            + "\"options\":{\"orientation\":90,\"volume\":5,\"delayRefresh\":0,\"rebootScreen\":0,\"showInfoScreen\":true},"
            + "\"playlist\":{\"name\":\"Nothing yet\",\"uuid\":\"none\",\"size\":0,\"modified\":1}}";
    private ActivityController<MainActivity> controller;
    private final TimeZone zone = TimeZone.getDefault();

    /** The stand-in holds the screen node (with the given start options), and the IDs are stored. */
    static ActivityController<MainActivity> launchLinked(String node, String... options) throws Exception {
        link(node, options);
        return StandIn.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    static void link(String node, String... options) throws Exception {
        StandIn.allowPatch();
        StandIn.start(options);
        StandIn.request("PUT", SCREEN, node);
        // commit writes synchronously, so the IDs are stored before the activity is created and
        // reads them.
        pref().edit().putString("ownerID", "owner1").putString("screenID", "scr1").commit();
    }

    static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP", 0);
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        StandIn.close(controller);
        StandIn.stop();
    }

    @Test
    public void withoutStoredIdsHandsOverToActivation() {
        controller = StandIn.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        MainActivity main = controller.get();
        assertTrue(main.isFinishing());
        assertEquals(Activation.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectsPingsAndAppliesScreenSettings() throws Exception {
        controller = launchLinked(NODE);
        MainActivity main = controller.get();
        assertTrue(StandIn.await(() -> main.tvDebugInfo.getText().toString().contains("Status: Online"), 10000));
        // transparent is the settings icon while online; it turns to cloud_off once StandIn stops,
        // and an hourly tick turns it to cloud_sync.
        assertEquals(R.drawable.transparent, shadowOf(main.showSettings.getDrawable()).getCreatedFromResId());
        // The ping is written in the background, so the test waits for a model field before
        // parsing the live node, whose time must come back as a Long.
        assertTrue(StandIn.await(() -> StandIn.request("GET", "users/owner1/live/scr1", null).contains("model"), 5000));
        JSONObject ping = new JSONObject(StandIn.request("GET", "users/owner1/live/scr1", null));
        assertTrue(ping.get("time") instanceof Long && ping.has("memory") && ping.getString("screen").contains("x"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").size() > 0);

        String info = main.tvDebugInfo.getText().toString();
        assertTrue(info, info.contains("Name: Lobby") && info.contains("Code: SCR1") && info.contains("Playlist: Nothing yet"));
        assertEquals(View.VISIBLE, main.llInfoScreen.getVisibility());
        assertEquals(90f, main.llParent.getRotation(), 0);
        assertEquals(90, pref().getInt("screen_options_orientation", 0));
        assertEquals("Lobby", pref().getString("screenName", ""));
        assertEquals("Nothing yet", pref().getString("playlistName", ""));

        // A PATCH of one option must reach the running activity and hide the info panel without a
        // relaunch.
        StandIn.request("PATCH", SCREEN + "/options", "{\"showInfoScreen\":false}");
        assertTrue(StandIn.await(() -> main.llInfoScreen.getVisibility() == View.GONE, 5000));

        StandIn.stop();
        assertTrue(StandIn.await(() -> shadowOf(main.showSettings.getDrawable()).getCreatedFromResId() == R.drawable.cloud_off, 5000));
    }

    @Test
    public void rotationTurnsAndResizesTheContent() throws Exception {
        controller = launchLinked(NODE);
        MainActivity main = controller.get();
        // For 270 the content takes the screen's height as its width and the same height as a
        // negative bottom margin. For 180 it keeps the screen's width. 45, not a right-angle turn,
        // resets the rotation to 0.
        main.screenRotation(270);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.llParent.getLayoutParams();
        assertEquals(270f, main.llParent.getRotation(), 0);
        assertEquals(main.rlScreen.getHeight(), params.width);
        assertEquals(-main.rlScreen.getHeight(), params.bottomMargin);
        main.screenRotation(180);
        assertEquals(180f, main.llParent.getRotation(), 0);
        assertEquals(main.rlScreen.getWidth(), main.llParent.getLayoutParams().width);
        main.screenRotation(45);
        assertEquals(0f, main.llParent.getRotation(), 0);
    }

    @Test
    public void newRebootValueWipesAndRelaunches() throws Exception {
        // A cached playlist is stored first so the test can see the reboot wipe it to an empty
        // string.
        pref().edit().putString("JSON", "{\"slideshow\":[]}").commit();
        controller = launchLinked(NODE);
        MainActivity main = controller.get();
        assertTrue(StandIn.await(() -> main.tvDebugInfo.getText().toString().contains("Online"), 10000));
        assertFalse(main.isFinishing());

        // A rebootScreen value other than the 0 the activity started with makes it clear the
        // cache, store the new value and finish.
        StandIn.request("PATCH", SCREEN + "/options", "{\"rebootScreen\":1700000000}");
        assertTrue(StandIn.await(main::isFinishing, 5000));
        assertEquals("", pref().getString("JSON", null));
        assertEquals(1700000000L, pref().getLong("screen_options_reboot_screen", 0));
        // The relaunch comes after a delay, so the looper is moved on three seconds before
        // MainActivity shows up as started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedReadShowsLicencePanel() throws Exception {
        // With reads under users/owner1/screens refused, the activity shows the licence panel and
        // the placeholder, stores subscription as false and shows only the code in the debug text.
        controller = launchLinked(NODE, "--deny", "users/owner1/screens");
        MainActivity main = controller.get();
        assertTrue(StandIn.await(() -> main.llLicence.getVisibility() == View.VISIBLE, 10000));
        assertTrue(main.tvDebugInfo.getText().toString().startsWith("Code: SCR1"));
        assertFalse(pref().getBoolean("subscription", true));
        assertEquals(View.VISIBLE, main.placeholder.getVisibility());
    }

    @Test
    public void deletedScreenGoesBackToActivation() throws Exception {
        controller = launchLinked(NODE);
        MainActivity main = controller.get();
        assertTrue(StandIn.await(() -> main.tvDebugInfo.getText().toString().contains("Online"), 10000));
        // Deleting the node unlinks the screen: both IDs are stored as empty strings rather than
        // removed, and Activation starts.
        StandIn.request("DELETE", SCREEN, null);
        assertTrue(StandIn.await(main::isFinishing, 5000));
        assertEquals("", pref().getString("ownerID", null));
        assertEquals("", pref().getString("screenID", null));
        assertEquals(Activation.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportsStartStopAndHourlyPing() throws Exception {
        controller = launchLinked(NODE);
        MainActivity main = controller.get();
        assertTrue(StandIn.await(() -> main.internet, 10000));
        // Pause and stop without destroy must log OFF and set the live time to 0; restart and
        // resume then log ON.
        controller.pause().stop();
        assertTrue(StandIn.await(() -> StandIn.request("GET", "users/owner1/logs/scr1", null).contains("\"OFF\""), 5000));
        assertTrue(StandIn.await(() -> StandIn.request("GET", "users/owner1/live/scr1/time", null).equals("0"), 5000));
        JSONObject logs = new JSONObject(StandIn.request("GET", "users/owner1/logs/scr1", null));
        JSONObject log = logs.getJSONObject(logs.keys().next());
        for (String field : new String[]{"screenID", "where", "what", "info", "code", "session", "auto_start", "memory", "version", "stand_by", "device_time"})
            assertTrue(field, log.has(field));
        assertTrue(log.get("time") instanceof Long);

        controller.restart().resume();
        assertTrue(StandIn.await(() -> StandIn.request("GET", "users/owner1/logs/scr1", null).contains("\"ON\""), 5000));

        // The clock reads the wall time: a zone in which this second is 00:00:00 makes it an hour's tick.
        TimeZone.setDefault(new SimpleTimeZone((int) (86400000 - System.currentTimeMillis() % 86400000), "tick"));
        // runTask is called once directly instead of waiting for it; the tick must set standby to
        // 1 in the preferences and on the live node and switch the icon to cloud_sync.
        main.runTask.run();
        assertEquals(1, pref().getLong("standby", 0));
        assertEquals(R.drawable.cloud_sync, shadowOf(main.showSettings.getDrawable()).getCreatedFromResId());
        assertTrue(StandIn.await(() -> StandIn.request("GET", "users/owner1/live/scr1/standby", null).equals("1"), 5000));
    }
}
