/*
 * Checks under Robolectric when Boot and Restart bring MainActivity back. Each test triggers a
 * receiver or service and, where a delay is involved, advances the main looper's fake clock. It
 * then takes started activities one by one from the shadow application. Boolean flags in the "APP"
 * preferences turn relaunching off.
 */
package kiosk.screen.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import kiosk.screen.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BootRestartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        // Takes the oldest recorded start, so each call uses it up; null means nothing more was
        // started since the last call.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootOpensMainUnlessAutostartIsOffOrActionDiffers() {
        new Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = nextStarted();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The mask checks only that NEW_TASK is set, whatever other flags are present; starting an
        // activity from a non-activity context requires it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        new Boot().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(nextStarted());

        // commit writes synchronously, so the next onReceive already sees autoStart as false.
        app.getSharedPreferences("APP", 0).edit().putBoolean("autoStart", false).commit();
        new Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStarted());
    }

    @Test
    public void restartServiceRelaunchesOnlyWhileAppStateIsOn() {
        ServiceController<Restart> service = Robolectric.buildService(Restart.class).create();
        assertEquals(Service.START_STICKY, service.get().onStartCommand(new Intent(), 0, 1));
        service.destroy();
        // The relaunch must not have run by 2900 ms but must have run by 2900 + 100 = 3000 ms, so
        // its delay lies in (2900, 3000].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        app.getSharedPreferences("APP", 0).edit().putBoolean("appState", false).commit();
        Robolectric.buildService(Restart.class).create().destroy();
        // Five seconds is well past the 3000 ms seen above, so null here means the flag stopped
        // the relaunch, not that the delay had yet to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted());
    }

    @Test
    public void removedTaskRelaunchesAndSetsAlarm() {
        Robolectric.buildService(Restart.class).create().get().onTaskRemoved(new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Only checks that some alarm was scheduled, not its time or target.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
