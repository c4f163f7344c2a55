/*
 * Presses the settings buttons of MainActivity and Activation and checks, through Robolectric's
 * shadows, which intent each one starts, which toast it shows and what it writes to the APP
 * preferences. nextActivity names the next started intent by class name, or by action for intents
 * without a component such as system settings screens. Each test stores its controller in the
 * field so tearDown can close it before StandIn stops.
 */
package kiosk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import kiosk.screen.helpers.Restart;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<? extends android.app.Activity> controller;

    @After
    public void tearDown() throws Exception {
        StandIn.close(controller);
        StandIn.stop();
    }

    private static String nextActivity(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void panelButtonsOfTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = MainActivityTest.launchLinked(MainActivityTest.NODE);
        controller = main;
        MainActivity activity = main.get();
        assertTrue(StandIn.await(() -> activity.tvDebugInfo.getText().toString().contains("Online"), 10000));
        // The info panel is hidden first so each toggle is visible: showSettings opens it,
        // hideSettings closes it, and back toggles it in turn.
        activity.llInfoScreen.setVisibility(View.GONE);
        activity.showSettings.performClick();
        assertEquals(View.VISIBLE, activity.llInfoScreen.getVisibility());
        activity.hideSettings.performClick();
        assertEquals(View.GONE, activity.llInfoScreen.getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.llInfoScreen.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.llInfoScreen.getVisibility());

        activity.privacy.performClick();
        assertEquals(Intent.ACTION_VIEW, nextActivity(activity));
        activity.setWIFI.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity(activity));
        activity.setDATE.performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, nextActivity(activity));
        assertEquals("Set Date to current date!", ShadowToast.getTextOfLatestToast());

        activity.manualRefresh.performClick();
        assertEquals("Checking server...", ShadowToast.getTextOfLatestToast());
        // subscription is set false directly to reach the branch where refresh only warns about
        // the expired subscription.
        activity.subscription = false;
        activity.manualRefresh.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("subscription has expired"));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals("Autostart (ON)", activity.setAUTOSTART.getText().toString());
        // Turning autostart off stores autoStart and appState as false and stops the Restart
        // service; turning it back on stores true and starts it.
        activity.setAUTOSTART.performClick();
        assertEquals("Autostart (OFF)", activity.setAUTOSTART.getText().toString());
        assertFalse(MainActivityTest.pref().getBoolean("autoStart", true));
        assertFalse(MainActivityTest.pref().getBoolean("appState", true));
        assertEquals(Restart.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // Empties the recorded service starts so the next check sees only the start from the
        // following click.
        app.clearStartedServices();
        activity.setAUTOSTART.performClick();
        assertEquals("Autostart (ON)", activity.setAUTOSTART.getText().toString());
        assertTrue(MainActivityTest.pref().getBoolean("autoStart", false));
        assertEquals(Restart.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // A file in the download folder and a cached JSON make clearing visible: the folder is
        // deleted, JSON becomes an empty string, and the activity finishes and relaunches
        // MainActivity after a delay, hence the three-second idle.
        activity.save_location.mkdirs();
        new File(activity.save_location, "old.jpeg").createNewFile();
        MainActivityTest.pref().edit().putString("JSON", "{}").commit();
        activity.clearCache.performClick();
        assertTrue(activity.isFinishing());
        assertFalse(activity.save_location.exists());
        assertEquals("", MainActivityTest.pref().getString("JSON", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void exitFinishes() throws Exception {
        ActivityController<MainActivity> main = MainActivityTest.launchLinked(MainActivityTest.NODE);
        controller = main;
        main.get().exitApp.performClick();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void activationButtons() throws Exception {
        // StandIn is started by hand because Activation is launched without MainActivityTest's
        // link.
        StandIn.start();
        ActivityController<Activation> first = StandIn.launch(Activation.class, new Intent());
        controller = first;
        Activation activation = first.get();
        activation.setWIFI.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity(activation));
        activation.setDATE.performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, nextActivity(activation));

        String code = ((TextView) activation.findViewById(R.id.tvScreenID)).getText().toString();
        // bRestart relaunches Activation after a delay, hence the one-second idle before checking.
        activation.bRestart.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activation.isFinishing());
        Intent again = shadowOf(activation).getNextStartedActivity();
        assertEquals(Activation.class.getName(), again.getComponent().getClassName());
        // Detached: linking the old code no longer opens the main screen.
        StandIn.request("PUT", "activate/" + code.toLowerCase(), "\"owner1\"");
        // peek leaves the recorded starts untouched; await must time out after 1.5 s for the
        // assertion to hold.
        assertFalse(StandIn.await(() -> shadowOf(activation).peekNextStartedActivity() != null, 1500));

        first.pause().stop().destroy();
        // Launching Activation again with the restart intent must produce a fresh code that
        // differs from the old one.
        controller = StandIn.launch(Activation.class, again);
        assertNotEquals(code, ((TextView) controller.get().findViewById(R.id.tvScreenID)).getText().toString());
    }
}
