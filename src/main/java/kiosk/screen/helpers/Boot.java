/*
 * Starts MainActivity in a new task when the device finishes booting, unless the "autoStart"
 * preference in "APP" is false; a missing preference counts as true.
 */
package kiosk.screen.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import kiosk.screen.MainActivity;

public class Boot extends BroadcastReceiver {
    SharedPreferences pref;

    @Override
    public void onReceive(Context context, Intent intent) {
        pref = context.getSharedPreferences("APP", Context.MODE_PRIVATE);
        boolean autoStart = pref.getBoolean("autoStart",true);  // Τρέχει την εφαρμογή στην εκκίνηση της συσκευής αν είναι ενεργό στις Ρυθμίσεις
        Log.i("KioskApp", "(Boot) Autostart: " + autoStart);
        // Any other broadcast action is only logged and ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && autoStart) {
            Intent myIntent = new Intent(context, MainActivity.class);
            // The new-task flag is needed because a receiver's context is not an activity.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
        }
    }
}
