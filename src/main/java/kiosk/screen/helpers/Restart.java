/*
 * Keeps the kiosk app running by relaunching MainActivity. onStartCommand only logs and returns
 * START_STICKY, asking the system to recreate the service if it is killed. onDestroy reads
 * "appState" (default true) and, when it is set, launches MainActivity three seconds later.
 * onTaskRemoved, called when the app's task is removed, launches MainActivity after five seconds
 * and also sets an alarm that starts this service again one second later.
 */
package kiosk.screen.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import kiosk.screen.MainActivity;

/* Η κλάση αυτή χρησιμοποιείται για την αυτόματη επανεκκίνηση της εφαρμογής */
public class Restart extends Service {
    SharedPreferences pref;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service does not support binding; it is only used as a started service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("KioskApp", "(Restart) Auto-restart: started");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pref = getApplicationContext().getSharedPreferences("APP", Context.MODE_PRIVATE);
        boolean appState = pref.getBoolean("appState", true);
        // Επανεκκίνηση μόνο όταν το appState είναι ενεργό
        if(appState) {
            Log.i("KioskApp", "(Restart) Auto-restart: restarting app... (onDestroy)");
            Handler restart = new Handler();
            // The Handler uses the thread this callback runs on, which for a service is the main
            // thread.
            restart.postDelayed(() -> {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }, 3000);    // 3 seconds
        } else {
            Log.i("KioskApp", "(Restart) Auto-restart: exiting (onDestroy)");
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i("KioskApp", "(Restart) Auto-restart: restarting app... (onTaskRemoved)");
        // Request code 1001 and FLAG_ONE_SHOT make this pending intent, which starts the Restart
        // service, usable only once.
        PendingIntent service = PendingIntent.getService(
                getApplicationContext(),
                1001,
                new Intent(getApplicationContext(), Restart.class),
                PendingIntent.FLAG_ONE_SHOT);
        //Restart the application after five seconds
        Handler restart = new Handler();
        restart.postDelayed(() -> {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }, 5000);    // 5 seconds

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The trigger is given in elapsed time since boot, one second from now. WAKEUP lets the
        // alarm wake the device to restart the service.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, service);
    }
}
