/*
 * Shows a randomly generated eight-character screen ID and waits in Firebase Realtime Database for
 * a string to appear under activate/<screenID>. When one arrives, it is saved as ownerID together
 * with the screenID in the "APP" preferences, and MainActivity is started in place of this
 * activity. A second listener on ".info/connected" switches between the code panel and the error
 * panel. Both listeners are created in onCreate, attached in onStart, and detached in onStop and
 * before a restart or hand-off. The restart button relaunches this same intent, so onCreate runs
 * again and a new ID is generated.
 */
package kiosk.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.Random;

public class Activation extends FragmentActivity {
    /**
     * Pool of 34 characters for screen IDs; it contains no zero and no letter o, and its letters
     * are already lowercase, so the final toLowerCase in getRandomString leaves the result
     * unchanged.
     */
    private static final String ALLOWED_CHARACTERS ="123456789qwertyuipasdfghjklzxcvbnm";

    Button bRestart, setDATE, setWIFI;
    Context context;
    /**
     * Generated anew in every onCreate and not read back from preferences here, so each activity
     * instance shows a fresh code; it is written to preferences only once an owner value arrives.
     */
    String screenID;
    RelativeLayout rlCode, rlError;
    DatabaseReference liveDatabase;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    ValueEventListener screenListener, connectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the navigation bar, goes fullscreen and keeps the screen on, so the activation
        // code stays visible on an unattended display.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_activation);

        context = getApplicationContext();
        pref = getApplicationContext().getSharedPreferences("APP", Context.MODE_PRIVATE);
        editor = pref.edit();

        rlCode = findViewById(R.id.rlGenerate);
        rlError = findViewById(R.id.rlError);
        rlCode.setVisibility(View.GONE); //Για να μην εμφανίζεται το layout στην αρχή, για επίσχυση το εμφανίζει η connectionListener
        // The error panel also starts hidden until the first ".info/connected" value picks one of
        // the two panels.
        rlError.setVisibility(View.GONE);

        //Καθορισμός κουμπιών
        setWIFI = findViewById(R.id.bWifi);
        setDATE = findViewById(R.id.bDate);
        bRestart = findViewById(R.id.bRestart);

        setWIFI.setOnClickListener(view -> {
            Toast.makeText(context, "Connect to your WIFI network!", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });

        setDATE.setOnClickListener(view -> {
            Toast.makeText(context, "Set Date to current date!", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        });

        bRestart.setOnClickListener(view -> {
            Toast.makeText(context, "Restarting...", Toast.LENGTH_LONG).show();
            // Both listeners are detached before the one-second delay, so the old instance no
            // longer reacts to activation of its screenID or to connection changes while it is
            // being replaced.
            liveDatabase.child("activate").child(screenID).removeEventListener(screenListener);
            liveDatabase.getRoot().child(".info/connected").removeEventListener(connectionListener);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Relaunching with the activity's own intent after finish() runs onCreate
                    // again, which generates and displays a new screen ID.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            }, 1000);
        });

        TextView tvScreenID = findViewById(R.id.tvScreenID);

        //Δημιουργία RTDB link
        FirebaseApp.initializeApp(this);
        liveDatabase = FirebaseDatabase.getInstance().getReference();

        //Παραγωγή ID οθόνης
        screenID = getRandomString(8);

        //Εμφανίζει το id οθόνης στο layout αλλάζει το style σε CAPS LOCK
        tvScreenID.setText(screenID.toUpperCase());


        //Καθορισμός screenListener που περιμένει αλλαγή στην ρίζα της οθόνης
        screenListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing node yields null, which is ignored, so the listener keeps waiting
                // until a string is written at activate/<screenID>.
                String ownerID = dataSnapshot.getValue(String.class);
                if (ownerID != null) {  //Αν βρεθεί αποθήκευση στο pref τα στήματα ownerID, screen ID και εκκίνηση της main
                    liveDatabase.child("activate").child(screenID).removeEventListener(screenListener);
                    liveDatabase.getRoot().child(".info/connected").removeEventListener(connectionListener);
                    // commit() writes synchronously, so both keys are stored before MainActivity
                    // is started.
                    editor.putString("ownerID", ownerID).commit();
                    editor.putString("screenID", screenID).commit();
                    Intent myIntent = new Intent(Activation.this, MainActivity.class);
                    startActivity(myIntent);
                    Activation.this.finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        //Καθορισμός που πρώτα ελέγχει αν υπάρχει σύνδεση
        connectionListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // ".info/connected" reports the client's own connection state: true shows the code
                // panel and false shows the error panel.
                boolean connected = dataSnapshot.getValue(Boolean.class);
                if (connected) {  //Αν είναι συνδεδεμένο το δίκτυο
                    rlCode.setVisibility(View.VISIBLE);
                    rlError.setVisibility(View.GONE);
                } else { //Αν δεν είναι συνδεδεμένο το δίκτυο
                    rlCode.setVisibility(View.GONE);
                    rlError.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

    }

    // Παραγωγή screen ID
    private static String getRandomString(int length)
    {
        // SecureRandom picks each index uniformly in 0..33 of the character pool.
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for(int i = 0; i < length; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));

        return sb.toString().toLowerCase();
    }

    // Αρχικοποίηση συνδέσεων
    @Override
    protected void onStart() {
        super.onStart();
        // Attaching here and detaching in onStop means activation and connection changes are
        // watched only while the activity is visible; coming back reattaches to the same screenID.
        liveDatabase.child("activate").child(screenID).addValueEventListener(screenListener);
        liveDatabase.getRoot().child(".info/connected").addValueEventListener(connectionListener);
    }

    // Τερματισμός συνδέσεων
    @Override
    protected void onStop() {
        super.onStop();
        liveDatabase.child("activate").child(screenID).removeEventListener(screenListener);
        liveDatabase.getRoot().child(".info/connected").removeEventListener(connectionListener);
    }
}
