/*
 * Runs a full-screen signage player inside one activity: the device identity in shared preferences
 * selects a screen node in a Firebase Realtime Database, and Volley fetches that node's settings
 * and playlist as JSON over REST. The connection listener attaches the screen listener, whose
 * changes trigger screenJSON, then playlistJSON, initPlaylist, the one-at-a-time download chain in
 * downloadFiles, and finally startPlaylist, which cycles items by schedule on Handler timers.
 * Images go through Glide, videos through ExoPlayer and web pages through a WebView, and
 * showScreen decides which view is visible. These steps share mediaArray, the slide index and the
 * last shown type and uuid, and the last playlist JSON is kept in preferences so showOffline can
 * replay it without a connection. A once-a-second clock drives hourly pings and periodic
 * reconnects.
 */
package kiosk.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.download.library.DownloadImpl;
import com.download.library.DownloadListenerAdapter;
import com.download.library.Extra;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import kiosk.screen.helpers.JsonServer;
import kiosk.screen.helpers.Restart;
import kiosk.screen.helpers.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all player state in package-private fields. Volley responses, Firebase value listeners and
 * the no-argument Handlers created here all deliver their callbacks on the main thread, so those
 * paths read and write these fields from one thread.
 */
public class MainActivity extends FragmentActivity {

    /**
     * subscription mirrors the stored flag and is changed by the screen listener. internet is
     * written only by the connection listener. running starts true and is cleared in onStop;
     * onStart attaches the connection listener only while it is true, so only the first start
     * after creation attaches it there, and reconnectFirebase adds it as well. activation_screen
     * keeps onStop from logging when the activity leaves for activation.
     */
    boolean subscription, internet, auto_start, running = true, isPageError, activation_screen = false;
    /**
     * _screen_playlist_modified holds the last seen playlist stamp and is not stored, so the first
     * screenJSON after creation treats any nonzero stamp as a new playlist. standby counts hourly
     * clock ticks and is persisted. bandwidthSize sums the listed sizes of items fetched since the
     * last report.
     */
    long _screen_playlist_modified = 0, playlistSize, standby, bandwidthSize = 0;
    /**
     * session is a random number from 1000 to 9998 (nextInt(8999) gives 0 to 8998) and is sent
     * with each log. _mediaSlide is the index startPlaylist last handled. downloadMediaFile and
     * totalMediaFiles feed the progress text, and delay_refresh is a delay in seconds.
     */
    int session, _mediaSlide = 0, totalMediaFiles, downloadMediaFile, delay_refresh;
    /**
     * _type is the last type passed to showScreen, _media_uuid is the uuid of the item last loaded
     * into a view, and _json is the playlist body initPlaylist last accepted. Comparing against
     * these keeps the same content from being reloaded.
     */
    String _type = "", _media_uuid, ownerID, screenID, storage, playlistID, _json, screenName, playlistName;
    StyledPlayerView video;
    ImageView image, placeholder;
    ProgressBar progressBar;
    LinearLayout llDownloadScreen, llLicence, llInfoScreen;
    TextView tvDownloading, tvDebugInfo;
    WebView webapp;
    DatabaseReference liveDatabase;
    Context context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    ImageButton showSettings;
    Button hideSettings, exitApp, setWIFI, setDATE, setAUTOSTART, privacy, clearCache, manualRefresh;
    RequestQueue queueVolley;
    AudioManager audioManager;
    RelativeLayout rlScreen, llParent;
    Util utilities;
    /**
     * totalSize is the sum of the listed sizes of every item in mediaArray. _media_size is the sum
     * for items whose downloads have finished, so adding the bytes of the current file gives
     * overall progress.
     */
    long totalSize, _media_size = 0;
    JsonServer jsonServer;
    JSONArray mediaArray;
    ValueEventListener connectionListener, screenListener;
    File save_location;
    /**
     * slideshowTime advances slides, scrollPage drives web page scrolling, internalTime runs the
     * clock, delayPlaylist holds the randomised playlist start, waitTimer the retry when nothing
     * is scheduled, and offlineDelay the switch to offline mode. onDestroy cancels all six.
     */
    Handler slideshowTime, scrollPage, internalTime, delayPlaylist, waitTimer, offlineDelay;
    /**
     * scrollPageRunnable is the self-reposting scroll step, and runTask is the clock tick.
     */
    Runnable scrollPageRunnable, runTask;
    ExoPlayer player;
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Sets up a full-screen window that keeps the screen on. It then either hands off to
     * activation when the identity is missing, or builds storage, views, buttons and the two
     * Firebase listeners. The listeners are only created here; onStart attaches the connection
     * listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigation bar is hidden here, and onStart applies it again in sticky immersive
        // mode.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();
        // All persisted state lives in the private "APP" preferences, and each commit() writes
        // synchronously on the main thread.
        pref = getApplicationContext().getSharedPreferences("APP", Context.MODE_PRIVATE);
        editor = pref.edit();
        ownerID = pref.getString("ownerID", "").trim();
        screenID = pref.getString("screenID", "").trim();
        subscription = pref.getBoolean("subscription", true);
        auto_start = pref.getBoolean("autoStart", true);
        session = new Random().nextInt(8999) + 1000;
        // appState is set true on each creation and cleared in onDestroy or when autostart is
        // switched off.
        editor.putBoolean("appState", true).commit();
        standby = pref.getLong("standby", 0);
        // An empty owner or screen id means the device is not activated. Finishing inside onCreate
        // sends Android straight to onDestroy without onStart or onStop. onDestroy checks the same
        // ids, so on this path it skips cleanup of fields that were never set.
        if (ownerID.equals("") || screenID.equals("")) {
            Intent myIntent = new Intent(this, Activation.class);
            startActivity(myIntent);
            finish();
        } else {
            utilities = new Util(context);
            jsonServer = new JsonServer(context, ownerID, screenID);
            // Downloads go to the app's external Downloads folder when external storage is mounted
            // and writable, and otherwise to a "download" folder in the cache directory. storage
            // names the choice for the info panel.
            if (!Util.isExternalStorageAvailable() || Util.isExternalStorageReadOnly()) {
                storage = "Internal";
                save_location = new File(context.getCacheDir(), "download");
            } else {
                storage = "External";
                save_location = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            }
            // This one request queue carries every REST fetch, ping, log and bandwidth report.
            queueVolley = Volley.newRequestQueue(context);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            rlScreen = findViewById(R.id.rlScreen);
            llParent = findViewById(R.id.llParent);
            llDownloadScreen = findViewById(R.id.llDownloadScreen);
            llLicence = findViewById(R.id.llLicence);
            progressBar = findViewById(R.id.progressBar);
            tvDownloading = findViewById(R.id.tvDownloading);
            llInfoScreen = findViewById(R.id.llShowHide);
            tvDebugInfo = findViewById(R.id.tvDebugInfo);
            showSettings = findViewById(R.id.ibShowSettings);
            hideSettings = findViewById(R.id.bHideSettings);
            setWIFI = findViewById(R.id.bSetWifi);
            setDATE = findViewById(R.id.bSetDate);
            setAUTOSTART = findViewById(R.id.bAutoStart);
            manualRefresh = findViewById(R.id.bRefresh);
            clearCache = findViewById(R.id.bClearCache);
            exitApp = findViewById(R.id.bExit);
            privacy = findViewById(R.id.bPrivacy);
            image = findViewById(R.id.ivImage);
            placeholder = findViewById(R.id.ivDefault);
            video = findViewById(R.id.pvVideo);
            webapp = findViewById(R.id.wvWebapp);
            // The settings panel starts hidden. The settings button, the back key and the
            // showInfoScreen option can reveal it.
            llInfoScreen.setVisibility(View.GONE);
            showSettings.setOnClickListener(view -> llInfoScreen.setVisibility(View.VISIBLE));
            hideSettings.setOnClickListener(view -> llInfoScreen.setVisibility(View.GONE));
            privacy.setOnClickListener(view -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/privacy.html"));
                startActivity(browserIntent);
            });
            // A manual refresh fetches settings with instantUpdate true, so a changed playlist
            // starts without the random delay. It also resets the Firebase listeners.
            manualRefresh.setOnClickListener(view -> {
                if (subscription) {
                    Toast.makeText(context, "Checking server...", Toast.LENGTH_SHORT).show();
                    screenJSON(true);
                    reconnectFirebase();
                } else if (!subscription) {
                    Toast.makeText(context, "Your Vistaboard subscription has expired!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Turn on WIFI, than try again!", Toast.LENGTH_LONG).show();
                }
            });
            // The restart log is queued before the cache is cleared, and sendLog queues it only
            // while internet is true.
            clearCache.setOnClickListener(view -> {
                Toast.makeText(context, "Restarting, please wait...", Toast.LENGTH_LONG).show();
                sendLog("screenJSON", "Screen", "Restart (from device)", 4);
                clearCacheAndRestart();
            });
            setWIFI.setOnClickListener(view -> {
                Toast.makeText(context, "Connect to your WIFI network!", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            });
            setDATE.setOnClickListener(view -> {
                Toast.makeText(context, "Set Date to current date!", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
            });
            // auto_start is flipped and stored only after the branch for its old value runs.
            // Switching off also clears appState and stops the Restart service. Switching on
            // starts the service and, on Android 6 and later, opens the overlay permission screen
            // when drawing over other apps is not yet allowed.
            setAUTOSTART.setOnClickListener(view -> {
                if (auto_start) {
                    setAUTOSTART.setText("Autostart (OFF)");
                    editor.putBoolean("appState", false).commit();
                    stopService(new Intent(this, Restart.class));
                } else {
                    setAUTOSTART.setText("Autostart (ON)");
                    startService(new Intent(this, Restart.class));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            if (!Settings.canDrawOverlays(context)) {
                                Toast.makeText(context, "Select Vistaboard application in list to autostart!", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } else {
                                Toast.makeText(context, "Autostart activated...", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, "Autostart activated...", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "Autostart activated...", Toast.LENGTH_SHORT).show();
                    }
                }
                auto_start = !auto_start;
                editor.putBoolean("autoStart", auto_start).commit();
            });
            exitApp.setOnClickListener(view -> finish());
            // The placeholder is shown before any network work, so the screen is not blank while
            // the first fetch runs.
            showScreen("default");
            FirebaseApp.initializeApp(context);
            liveDatabase = FirebaseDatabase.getInstance().getReference();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // Fires for each change under this screen's node. A delivered value means reads are
            // allowed, which the code treats as an active subscription. The snapshot's contents
            // are not read; the REST fetch in screenJSON gets the data, with its random delay.
            screenListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Log.i("Vistaboard", "RTD: LIVE");
                    subscription = true;
                    editor.putBoolean("subscription", true).commit();
                    llLicence.setVisibility(View.GONE);
                    // The settings fetch runs only after the connection listener has reported the
                    // client online.
                    if (internet) {
                        screenJSON(false);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // Only a "Permission denied" message is treated as an expired subscription and
                    // shown on the licence panel; other errors are only logged. The check compares
                    // the message text.
                    if (databaseError.getMessage().equals("Permission denied")) {
                        Log.i("Vistaboard", "NO SUBSCRIPTION");
                        subscription = false;
                        editor.putBoolean("subscription", false).commit();
                        llLicence.setVisibility(View.VISIBLE);
                        tvDebugInfo.setText("Code: " + screenID.toUpperCase() + "\nTo extend your subscription go to portal.example and contact us. Then click the 'RESTART' button in the settings menu (or reboot device). This will ensure that your device is using the most up-to-date version of the subscription.");
                        showScreen("default");
                    } else {
                        Log.i("Vistaboard", "RTD: Error");
                    }
                }
            };
            // Listens to the database's ".info/connected" flag, which reports whether this client
            // is connected. Going online attaches the screen listener, sends a ping and logs
            // analytics. Going offline detaches the screen listener and schedules the offline
            // display.
            connectionListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Boolean.TRUE.equals turns a null value into false.
                    boolean connected = Boolean.TRUE.equals(dataSnapshot.getValue(Boolean.class));
                    internet = connected;
                    if (connected) {
                        Log.i("Vistaboard", "Internet: ON");
                        liveDatabase.child("users").child(ownerID).child("screens").child(screenID).addValueEventListener(screenListener);
                        showSettings.setImageResource(R.drawable.transparent);
                        sendPing(true);
                        sendAnalytics();
                    } else {
                        Log.i("Vistaboard", "Internet: OFF");
                        liveDatabase.child("users").child(ownerID).child("screens").child(screenID).removeEventListener(screenListener);
                        showSettings.setImageResource(R.drawable.cloud_off);
                        showOffline(false);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            };
            // The clock starts here, but the database listeners are attached in onStart.
            internalClock();
        }
    }

    /**
     * Posts a tick every second on the main thread so work can run at exact wall-clock seconds.
     * onDestroy cancels it.
     */
    public void internalClock() {
        internalTime = new Handler();
        runTask = new Runnable() {
            @Override
            public void run() {
                // Rescheduling first keeps the next tick queued before the checks below run.
                internalTime.postDelayed(this, 1000);
                int hr = Integer.parseInt(new SimpleDateFormat("HH", Locale.getDefault()).format(new Date()));
                int min = Integer.parseInt(new SimpleDateFormat("mm", Locale.getDefault()).format(new Date()));
                int sec = Integer.parseInt(new SimpleDateFormat("ss", Locale.getDefault()).format(new Date()));
                // Reconnect
                if (hr % 6 == 0 && min == 0 && sec == 0) {
                    // The condition hr % 6 == 0 at minute and second 0 fires at 00:00:00,
                    // 06:00:00, 12:00:00 and 18:00:00.
                    reconnectFirebase();
                }
                // Check for changes
                if (min == 0 && sec == 0) {
                    // At each full hour the standby counter grows by one and is saved. When
                    // online, a ping reports the count. When offline, a forced settings fetch is
                    // tried if subscribed, and then the listeners are reset. At hours divisible by
                    // 6, both this block and the reconnect above run.
                    standby++;
                    editor.putLong("standby", standby).commit();
                    if (internet) {
                        sendPing(true);
                    } else {
                        Log.i("Vistaboard", "Trying to reconnect in 5sec...");
                        if (subscription) {
                            Log.i("Vistaboard", "Checking server on timer, no internet...");
                            screenJSON(true);
                        }
                        reconnectFirebase();
                    }
                }
            }
        };
        internalTime.post(runTask);
    }

    /**
     * Both listeners are removed first. Only the connection listener is re-added after 5 s, and it
     * re-attaches the screen listener once connected, unless the activity is destroyed by then.
     */
    public void reconnectFirebase() {
        // The cloud_sync icon marks the reset until the connection listener next fires and sets
        // its own icon.
        showSettings.setImageResource(R.drawable.cloud_sync);
        liveDatabase.getRoot().child(".info/connected").removeEventListener(connectionListener);
        liveDatabase.child("users").child(ownerID).child("screens").child(screenID).removeEventListener(screenListener);
        Handler restart = new Handler();
        restart.postDelayed(() -> {
            if (!isDestroyed()) liveDatabase.getRoot().child(".info/connected").addValueEventListener(connectionListener);
        }, 5000);
    }

    /**
     * Fetches this screen's node through the Realtime Database REST interface (database URL plus
     * path plus ".json") and applies it in order: restart request, volume, info panel,
     * orientation, then the playlist. With instantUpdate true, the playlist start delay is zero.
     */
    public void screenJSON(boolean instantUpdate) {
        String server_url = getString(R.string.firebase_database_url) + "/users/" + ownerID + "/screens/" + screenID + ".json";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, server_url, response -> {
            llLicence.setVisibility(View.GONE);
            Log.i("Vistaboard", "screenJSON: checking server...");
            // A REST body of "null" means the node no longer exists, so the device is sent back to
            // activation, which also erases its stored ids.
            if (response.equals("null")) {
                activationScreen();
                return;
            }
            try {
                JSONObject screen = new JSONObject(response);
                // Every key read here is required. A missing key or one of the wrong type throws
                // JSONException before any setting is applied; the error is then logged and the
                // placeholder shown.
                String screen_name = screen.getJSONObject("info").getString("name");
                String screen_code = screen.getJSONObject("info").getString("code");
                int screen_options_orientation = screen.getJSONObject("options").getInt("orientation");
                int screen_options_volume = screen.getJSONObject("options").getInt("volume");
                int screen_options_delay_refresh = screen.getJSONObject("options").getInt("delayRefresh");
                long screen_options_reboot_screen = screen.getJSONObject("options").getLong("rebootScreen");
                boolean screen_options_show_Info_screen = screen.getJSONObject("options").getBoolean("showInfoScreen");
                String screen_playlist_name = screen.getJSONObject("playlist").getString("name");
                String screen_playlist_uuid = screen.getJSONObject("playlist").getString("uuid");
                long screen_playlist_size = screen.getJSONObject("playlist").getLong("size");
                long screen_playlist_modified = screen.getJSONObject("playlist").getLong("modified");
                this.playlistSize = screen_playlist_size;
                // Restart
                long _screen_options_reboot_screen = pref.getLong("screen_options_reboot_screen", 0);
                // A changed rebootScreen value is a restart request. The stored default is 0, so
                // on a fresh install any nonzero value triggers one restart. For example, stored 0
                // and server 5 restarts and stores 5, and later fetches of 5 pass through. Nothing
                // after this point runs on that fetch.
                if (_screen_options_reboot_screen != screen_options_reboot_screen) {
                    editor.putLong("screen_options_reboot_screen", screen_options_reboot_screen).commit();
                    Toast.makeText(context, "Restarting screen...", Toast.LENGTH_LONG).show();
                    sendLog("screenJSON", "Screen", "Restart (from site)", 4);
                    clearCacheAndRestart();
                    return;
                }
                // Volume
                if (screen_options_volume >= 0 && screen_options_volume <= 15) {
                    // Values from 0 to 15 set the music stream volume with no flags, so no volume
                    // UI appears. Other values leave the volume unchanged.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, screen_options_volume, 0);
                }
                // Delay update
                this.delay_refresh = screen_options_delay_refresh;
                // delayRefresh is given in minutes and becomes a random delay in seconds within
                // that span: 5 gives nextInt(300), so 0 to 299 s. The zero check matters because
                // nextInt(0) throws. This gives each device its own wait before a new playlist
                // loads.
                if (screen_options_delay_refresh != 0) {
                    Random random = new Random();
                    this.delay_refresh = random.nextInt(screen_options_delay_refresh * 60);
                    Log.i("Vistaboard", "screenJSON: delay update for: " + this.delay_refresh + " (" + screen_options_delay_refresh + ")");
                }
                // A manual or hourly forced fetch overrides the random delay.
                if (instantUpdate) this.delay_refresh = 0;
                // Show / Hide info screen
                if (screen_options_show_Info_screen) {
                    llInfoScreen.setVisibility(View.VISIBLE);
                } else {
                    llInfoScreen.setVisibility(View.GONE);
                }
                // Update debug info
                debugInfo(screen_name, screen_code, "Online", storage, screen_playlist_name);
                // Update settings
                screenRotation(screen_options_orientation);
                // screenRotation reads rlScreen's current size, so it needs a finished layout to
                // get real dimensions. Orientation, screen name and playlist name are saved for
                // showOffline, which redraws from them without a connection.
                editor.putInt("screen_options_orientation", screen_options_orientation).commit();
                this.screenName = screen_name;
                this.playlistID = screen_playlist_uuid;
                this.playlistName = screen_playlist_name;
                editor.putString("screenName", this.screenName).commit();
                editor.putString("playlistName", this.playlistName).commit();
                // A new playlist is recognised only by its modified stamp, and a fetch with the
                // same stamp changes only settings. Each new stamp reloads, even when the uuid is
                // unchanged.
                if (_screen_playlist_modified != screen_playlist_modified) {
                    _screen_playlist_modified = screen_playlist_modified;
                    Log.i("Vistaboard", "screenJSON: new playlist, size: " + screen_playlist_size);
                    sendLog("screenJSON", "Playlist", playlistName, 2);
                    // The uuid "none" means no playlist: pending slide and scroll timers are
                    // cancelled and the placeholder is shown.
                    if (playlistID.equals("none")) {
                        if (slideshowTime != null) slideshowTime.removeCallbacksAndMessages(null);
                        if (scrollPage != null) scrollPage.removeCallbacksAndMessages(null);
                        showScreen("default");
                    } else {
                        playlistJSON(screen_playlist_uuid);
                    }
                    sendAnalytics();
                } else {
                    Log.i("Vistaboard", "screenJSON: settings changed");
                    sendLog("screenJSON", "Screen settings", "changed", 2);
                }
            } catch (JSONException e) {
                Log.i("Vistaboard", "screenJSON: e " + e);
                sendLog("screenJSON", "Screen", e.toString(), 3);
                showScreen("default");
            }
        }, error -> {
            // An auth failure shows the placeholder. A lost connection or a timeout only shows a
            // toast and keeps whatever is playing. Any other error is logged and shows the
            // placeholder.
            Log.i("Vistaboard", "screenJSON: error " + error);
            // Volley errors are matched by the text of toString(); a NoConnectionError's text
            // goes on with its cause.
            if (error.toString().equals("com.android.volley.AuthFailureError")) {
                Log.i("Vistaboard", "screenJSON: subscription expired");
                showScreen("default");
            } else if (error.toString().startsWith("com.android.volley.NoConnectionError") || error.toString().equals("com.android.volley.TimeoutError")) {
                Toast.makeText(context, "No Internet!", Toast.LENGTH_LONG).show();
            } else {
                sendLog("screenJSON", "Screen", error.toString(), 3);
                showScreen("default");
            }
        });
        queueVolley.add(stringRequest);
    }

    /**
     * Fetches a playlist's data over REST. A non-"null" body is cached under "JSON" for offline
     * use. initPlaylist runs after delay_refresh seconds, and a newer response cancels a start
     * still waiting, so only the latest body is started. A "null" body still goes on, and
     * initPlaylist ignores it.
     */
    public void playlistJSON(String playlistID) {
        String server_url = getString(R.string.firebase_database_url) + "/users/" + ownerID + "/playlists/data/" + playlistID + ".json";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, server_url, response -> {
            if (!response.equals("null")) {
                editor.putString("JSON", response).commit();
            }
            if (delayPlaylist != null) delayPlaylist.removeCallbacksAndMessages(null);
            delayPlaylist = new Handler();
            // The delay is in seconds: a delay_refresh of 120 waits 120000 ms.
            delayPlaylist.postDelayed(() -> initPlaylist(response), delay_refresh * 1000);
        }, error -> {
            Log.i("Vistaboard", "playlistJSON: error " + error);
            // Here an auth failure forces the offline version, which replays the cached playlist
            // even while internet is true.
            if (error.toString().equals("com.android.volley.AuthFailureError")) {
                Log.i("Vistaboard", "playlistJSON: no bandwidth left (show offline)");
                sendLog("playlistJSON", "Playlist", "NO BANDWIDTH LEFT", 3);
                showOffline(true);
            } else if (error.toString().startsWith("com.android.volley.NoConnectionError") || error.toString().equals("com.android.volley.TimeoutError")) {
                Toast.makeText(context, "No Internet!", Toast.LENGTH_LONG).show();
            } else {
                sendLog("playlistJSON", "Playlist", error.toString(), 3);
                showScreen("default");
            }
        });
        queueVolley.add(stringRequest);
    }

    /**
     * Turns a playlist body into mediaArray and starts the download chain. A "null" body, or one
     * equal to _json, is ignored, so a fetch that returns the same playlist does not restart
     * downloads or playback. _json starts null, so the first non-"null" body is accepted.
     */
    public void initPlaylist(String json) {
        try {
            Log.i("Vistaboard", "Start playlist");
            if (!json.equals("null") && !json.equals(_json)) {
                _json = json;
                // Add rules to media
                mediaArray = new JSONArray();
                // Copies each slideshow's rules object into each of its media items as
                // "scheduled", flattening all slideshows into one list in order. A JSONException
                // here is only printed, so mediaArray keeps the items gathered before it. For
                // example, if the second slideshow has no rules, only the first one's media
                // remain.
                try {
                    JSONArray slideshows = new JSONObject(json).getJSONArray("slideshow");
                    // get media from every slideshow
                    for (int slideshow = 0; slideshow < slideshows.length(); slideshow++) {
                        JSONObject scheduled = slideshows.getJSONObject(slideshow).getJSONObject("rules");
                        JSONArray mediaAll = slideshows.getJSONObject(slideshow).getJSONArray("media");
                        // add scheduled to every media
                        for (int s = 0; s < mediaAll.length(); s++) {
                            // put changes the item object itself, and that same object is then
                            // added to mediaArray.
                            mediaAll.getJSONObject(s).put("scheduled", scheduled);
                            mediaArray.put(mediaAll.getJSONObject(s));
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                Log.i("Vistaboard", "media");
                Log.i("Vistaboard", String.valueOf(mediaArray));
                Log.i("Vistaboard", "Media: " + mediaArray.length());
                // Calc total size of all media
                totalSize = 0;
                _media_size = 0;
                // Each item must have an integer size. A missing one throws to the outer catch,
                // which logs it and starts no downloads. Sizes are summed into a long: 3000000 and
                // 2000000 give 5000000.
                for (int m = 0; m < mediaArray.length(); m++) {
                    totalSize += mediaArray.getJSONObject(m).getInt("size");
                }
                // Delete unused cache
                deleteUnused(1024.0);
                // Start downloading files. A chain still downloading an earlier list is
                // cancelled first, so only one chain moves the shared index.
                DownloadImpl.getInstance(context).cancelAll();
                // The chain starts at index 0, and downloadFiles passes over files already on
                // disk. deleteUnused above removes files of items not in this list only once the
                // folder reaches the 1024 threshold.
                downloadFiles(0);
            }
        } catch (JSONException e) {
            sendLog("initPlaylist", "Error playlist", e.toString(), 3);
        }
    }

    /**
     * Shows item mediaIndex if its schedule matches now, and otherwise walks forward to the next
     * item that does. If no item in the list matches, the placeholder is shown and the whole check
     * repeats from 0 a minute later. Pending slide, scroll and wait timers are cancelled first, so
     * one advance timer is queued at a time from here. An empty mediaArray, or an item missing a
     * key, throws JSONException to the caller.
     */
    public void startPlaylist(int mediaIndex) throws JSONException {
        this._mediaSlide = mediaIndex;
        if (slideshowTime != null) slideshowTime.removeCallbacksAndMessages(null);
        if (scrollPage != null) scrollPage.removeCallbacksAndMessages(null);
        if (waitTimer != null) waitTimer.removeCallbacksAndMessages(null);
        // Times are expected as hour:minute text and dates as day/month/year text, or as the
        // markers "All day" and "Everyday" that checkTime and checkDate handle.
        String[] time_start = mediaArray.getJSONObject(mediaIndex).getJSONObject("scheduled").getString("time_start").split(":");
        String[] time_end = mediaArray.getJSONObject(mediaIndex).getJSONObject("scheduled").getString("time_end").split(":");
        String[] date_start = mediaArray.getJSONObject(mediaIndex).getJSONObject("scheduled").getString("date_start").split("/");
        String[] date_end = mediaArray.getJSONObject(mediaIndex).getJSONObject("scheduled").getString("date_end").split("/");
        String media_name = mediaArray.getJSONObject(mediaIndex).getString("name");
        String media_uuid = mediaArray.getJSONObject(mediaIndex).getString("uuid");
        String media_file = mediaArray.getJSONObject(mediaIndex).getString("file");
        String media_ext = mediaArray.getJSONObject(mediaIndex).getString("ext");
        int media_duration = mediaArray.getJSONObject(mediaIndex).getInt("duration");
        // delay stays true only when no item in the whole list is in schedule now. The skip path
        // below then walks toward an item this scan found in schedule.
        boolean delay = true;
        for (int m = 0; m < mediaArray.length(); m++) {
            boolean checkDate = checkDate(mediaArray.getJSONObject(m).getJSONObject("scheduled").getString("date_start").split("/"), mediaArray.getJSONObject(m).getJSONObject("scheduled").getString("date_end").split("/"));
            boolean checkTime = checkTime(mediaArray.getJSONObject(m).getJSONObject("scheduled").getString("time_start").split(":"), mediaArray.getJSONObject(m).getJSONObject("scheduled").getString("time_end").split(":"));
            if (checkDate && checkTime) {
                delay = false;
            }
        }
        if (delay) {
            Log.i("Vistaboard", "odlozi na minut i prikazi ekran");
            stopVideoPlayer();
            showScreen("default");
            waitTimer = new Handler();
            // Retries from index 0 after 60000 ms. A JSONException on that retry is swallowed, and
            // no further retry is queued.
            waitTimer.postDelayed(() -> {
                try {
                    startPlaylist(0);
                } catch (JSONException ignored) {
                }
            }, 60000);
        } else {
            boolean checkDate = checkDate(date_start, date_end);
            boolean checkTime = checkTime(time_start, time_end);
            if (checkDate && checkTime) {
                Log.i("Vistaboard", "playing: " + media_name);
                // Reloading is skipped when the same uuid is still on screen, so a single video
                // item keeps looping instead of restarting on each pass. After the default or
                // download screen it is loaded again.
                if (!media_uuid.equals(_media_uuid) || _type.equals("default") || _type.equals("download")) {
                    stopVideoPlayer();
                    _media_uuid = media_uuid;
                    // ext picks the view. jpg, jpeg and png items are shown from uuid.jpeg, the
                    // name downloadFiles saves images under. mp4 items play from uuid.mp4, and
                    // webapp items load their file URL directly. Any other ext shows the
                    // placeholder.
                    int show_type; //image - 1/2, video - 3, webapp - 4
                    switch (media_ext) {
                        case "jpg":
                        case "jpeg":
                            show_type = 1;
                            break;
                        case "png":
                            show_type = 2;
                            break;
                        case "mp4":
                            show_type = 3;
                            break;
                        case "webapp":
                            show_type = 4;
                            break;
                        default:
                            show_type = -1;
                            break;
                    }
                    switch (show_type) {
                        case 1:
                        case 2:
                        case 0:
                            showImage(media_uuid + ".jpeg");
                            break;
                        case 3:
                            showVideo(media_uuid + ".mp4");
                            break;
                        case 4:
                            showWebapp(media_file);
                            break;
                        default:
                            showScreen("default");
                            break;
                    }
                }
                // A slide timer is set only when the list holds more than one item. A single item
                // stays on screen, and a single video keeps looping through its repeat mode.
                // Duration is in seconds and multiplied as a long: 15 gives 15000 ms.
                if (mediaArray.length() > 1) {
                    slideshowTime = new Handler();
                    slideshowTime.postDelayed(() -> {
                        // After the last index the slide wraps to 0. A JSONException on the next
                        // item shows the placeholder, and no later advance is queued.
                        _mediaSlide++;
                        try {
                            if (_mediaSlide < mediaArray.length()) {
                                startPlaylist(_mediaSlide);
                            } else {
                                startPlaylist(0);
                            }
                        } catch (JSONException e) {
                            showScreen("default");
                        }
                    }, media_duration * 1000L);
                }
            } else {
                // An item out of schedule is skipped at once by recursion, with the same wrap to 0
                // and no change to what is displayed.
                Log.i("Vistaboard", "skipping: " + media_name);
                _mediaSlide++;
                try {
                    if (_mediaSlide < mediaArray.length()) {
                        startPlaylist(_mediaSlide);
                    } else {
                        startPlaylist(0);
                    }
                } catch (JSONException ex) {
                    showScreen("default");
                }
            }
        }
    }

    /**
     * Dates arrive as day/month/year and are joined year+month+day, day and month padded to two
     * digits, so comparing them as integers follows calendar order. Both ends are inclusive.
     * "Everyday" in the first part always matches.
     */
    public boolean checkDate(String[] date_start, String[] date_end) {
        if (date_start[0].equals("Everyday")) {
            return true;
        } else {
            // Example: parts {"5", "3", year} become the year followed by "0305", the same
            // yyyyMMdd shape as dateNow. Non-numeric parts throw NumberFormatException, which is
            // unchecked and is not caught by the callers' JSONException handlers.
            String dateNow = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            String dateStart = date_start[2] + String.format(Locale.US, "%02d%02d", Integer.parseInt(date_start[1]), Integer.parseInt(date_start[0]));
            String dateEnd = date_end[2] + String.format(Locale.US, "%02d%02d", Integer.parseInt(date_end[1]), Integer.parseInt(date_end[0]));
            return Integer.parseInt(dateStart) <= Integer.parseInt(dateNow) && Integer.parseInt(dateEnd) >= Integer.parseInt(dateNow);
        }
    }

    /**
     * Joins the hour and minute text of each end as given and compares them as integers with the
     * current HHmm. The start is inclusive and the end exclusive. Example: 08:30 to 17:00 gives
     * 830 and 1700, and 09:00 now gives 900, a match. A start later than the end matches no time
     * of day. "All day" in the first part always matches.
     */
    public boolean checkTime(String[] time_start, String[] time_end) {
        if (time_start[0].equals("All day")) {
            return true;
        } else {
            String timeNow = new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date());
            String timeStart = time_start[0] + time_start[1];
            String timeEnd = time_end[0] + time_end[1];
            return Integer.parseInt(timeStart) <= Integer.parseInt(timeNow) && Integer.parseInt(timeEnd) > Integer.parseInt(timeNow);
        }
    }

    /**
     * Tracks which content is on screen. When the type changes, all five views are hidden and
     * _type records the new one. The view for the type is then shown; any type without its own
     * case, such as "default", shows only the placeholder. Repeating the same type only shows its
     * view again. startPlaylist reads _type to reload an item after the default or download
     * screen.
     */
    private void showScreen(String type) {
        if (!_type.equals(type)) {
            _type = type;
            placeholder.setVisibility(View.INVISIBLE);
            llDownloadScreen.setVisibility(View.INVISIBLE);
            image.setVisibility(View.INVISIBLE);
            video.setVisibility(View.INVISIBLE);
            webapp.setVisibility(View.INVISIBLE);
        }
        switch (type) {
            case "image":
                image.setVisibility(View.VISIBLE);
                break;
            case "video":
                video.setVisibility(View.VISIBLE);
                break;
            case "webapp":
                webapp.setVisibility(View.VISIBLE);
                break;
            case "download":
                placeholder.setVisibility(View.VISIBLE);
                llDownloadScreen.setVisibility(View.VISIBLE);
                break;
            default:
                placeholder.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Loads a web item with JavaScript, DOM storage and databases enabled, preferring cached
     * resources over the network. When loading finishes, the client decides whether the web view
     * or the placeholder is shown.
     */
    public void showWebapp(String src) {
        WebSettings webSettings = webapp.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webapp.loadUrl(src);
        // Captures the uuid current at load time, so a later callback can tell whether its item is
        // still the one on screen.
        String media_uuid = _media_uuid;
        webapp.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // isPageError is shared by all loads. It is cleared when each page starts, set by
                // a load error, and read when loading finishes.
                isPageError = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A page that finishes after the slideshow has moved on leaves the screen alone.
                if (!media_uuid.equals(_media_uuid)) return;
                if (isPageError) {
                    showScreen("default");
                } else {
                    showScreen("webapp");
                    // The scroll Handler is stored in scrollPage so that startPlaylist and
                    // onDestroy can cancel the scrolling.
                    scrollPage = new Handler();
                    // autoScroll
                    try {
                        // The page URL's speed query parameter gives the delay in milliseconds
                        // between one-pixel steps: speed=20 scrolls one pixel every 20 ms. A
                        // missing or non-numeric value throws NumberFormatException, which is
                        // ignored. A value of zero or less leaves the page still.
                        int scrollingSpeed = Integer.parseInt(Uri.parse(src).getQueryParameter("speed"));
                        if (scrollingSpeed > 0) {
                            autoScroolPage(scrollingSpeed);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isPageError = true;
            }
        });

    }

    /**
     * Scrolls the web view down one pixel every speed milliseconds, and jumps back to the top once
     * the visible bottom reaches the end of the content. Each step reposts itself first, so
     * scrolling runs until scrollPage is cleared. scrollPage must already hold a Handler.
     */
    public void autoScroolPage(int speed) {
        scrollPage.postDelayed(scrollPageRunnable = new Runnable() {
            @Override
            public void run() {
                scrollPage.postDelayed(scrollPageRunnable, speed);
                // Content height is in CSS pixels, and multiplying by the scale gives screen
                // pixels comparable with the scroll offset and view height. Example: content 2000
                // at scale 1.5 gives 3000, so a 1080-high view wraps once scrollY reaches 1920.
                int h = (int) Math.floor(webapp.getContentHeight() * webapp.getScale());
                int webViewHeight = webapp.getMeasuredHeight();
                if (webapp.getScrollY() + webViewHeight >= h) {
                    webapp.scrollBy(0, 0);
                    webapp.scrollTo(0, 0);
                } else {
                    webapp.scrollBy(0, 1);
                }
            }
        }, speed);
    }

    private void showImage(String media_path) {
        // Reads the image from the download folder with Glide's memory and disk caches both off,
        // so a file saved again under the same name is read afresh. The image view is shown only
        // once the drawable is ready, and the placeholder on failure. Returning false lets Glide
        // go on to set the result on the target.
        File image_location = new File(save_location + "/" + media_path);
        Glide.with(context)
                .load(image_location)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerInside()
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showScreen("default");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        showScreen("image");
                        return false;
                    }
                }).into(image);
    }

    /**
     * Builds a new player for each video; startPlaylist releases the previous one through
     * stopVideoPlayer before calling here. The file path is parsed as a URI with no scheme. The
     * repeat mode loops the single item. The video view is revealed only once playback starts, so
     * the previous screen stays while the player prepares. A playback error shows the placeholder.
     */
    private void showVideo(String media_path) {
        File myFile = new File(save_location + "/" + media_path);
        Uri path = Uri.parse(myFile.toString());
        MediaItem mediaItem = MediaItem.fromUri(path);
        player = new ExoPlayer.Builder(context).build();
        player.setMediaItem(mediaItem);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.prepare();
        player.setPlayWhenReady(true);
        video.setPlayer(player);
        video.hideController();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
                if (isPlaying) {
                    showScreen("video");
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                showScreen("default");
            }
        });
    }

    /**
     * Releases the player and drops the reference. Called before a new item loads, for the
     * default screen and on destroy.
     */
    public void stopVideoPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Walks mediaArray from downloadNext, fetching one missing file at a time and recursing to the
     * next index. At the end of the list it starts playback from 0 and reports the bandwidth used.
     */
    public void downloadFiles(int downloadNext) throws JSONException {
        if (subscription && internet) {
            totalMediaFiles = mediaArray.length();
            downloadMediaFile = downloadNext;
            // Reaching the list length ends the chain. bandwidthSize is non-zero only when
            // something was fetched and not yet reported.
            if (downloadMediaFile == mediaArray.length()) {
                startPlaylist(0);
                if (bandwidthSize != 0) {
                    sendLog("downloadFiles", "Download playlist", String.valueOf(bandwidthSize), 2);
                    sendBandwidth();
                }
            } else {
                String media_uuid = mediaArray.getJSONObject(downloadMediaFile).getString("uuid");
                mediaArray.getJSONObject(downloadMediaFile).getString("name");
                String media_cover = mediaArray.getJSONObject(downloadMediaFile).getString("cover");
                String media_file = mediaArray.getJSONObject(downloadMediaFile).getString("file");
                String media_type = mediaArray.getJSONObject(downloadMediaFile).getString("type");
                String media_ext = mediaArray.getJSONObject(downloadMediaFile).getString("ext");
                long media_size = mediaArray.getJSONObject(downloadMediaFile).getLong("size");
                // Web items have nothing to download and are passed over.
                if (media_type.equals("webapp")) {
                    downloadFiles(++downloadMediaFile);
                } else {
                    // An image is fetched from its cover URL, with the "@size" token replaced by
                    // "@1920", and is saved as .jpeg whatever its ext. Other types use the file
                    // URL and their own ext.
                    if (media_type.equals("image")) {
                        media_file = media_cover.replaceAll("@size", "@1920");
                        media_ext = "jpeg";
                    }
                    File myFile = new File(save_location + "/" + media_uuid + "." + media_ext);
                    // A non-empty file already present counts as downloaded, and the index moves
                    // on. A zero-length file is deleted and the same index is tried again; with
                    // the file gone, that attempt takes the download branch.
                    if (myFile.exists()) {
                        long file_size = myFile.length();
                        if (file_size > 0) {
                            downloadMediaFile++;
                        } else {
                            myFile.delete();
                        }
                        downloadFiles(downloadMediaFile);
                    } else {
                        // The listed size from the playlist is added before the transfer starts,
                        // so the report counts expected bytes, not bytes received.
                        bandwidthSize += media_size;
                        DownloadImpl.getInstance(context).url(media_file).target(new File(save_location + "/" + media_uuid + "." + media_ext)).enqueue(new DownloadListenerAdapter() {

                            @Override
                            public void onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, Extra extra) {
                                super.onStart(url, userAgent, contentDisposition, mimetype, contentLength, extra);
                                showScreen("download");
                            }

                            @Override
                            public void onProgress(String url, long downloaded, long length, long usedTime) {
                                super.onProgress(url, downloaded, length, usedTime);
                                // Progress adds the finished items' sizes to the bytes of this
                                // file and shows whole MiB by integer division. Example: 10485760
                                // done plus 5242880 now, out of 104857600 in total, reads
                                // "Downloading 15 MB of 100 MB" and sets the bar to 15.
                                String display = "Downloading " + (_media_size + downloaded) / 1024 / 1024 + " MB of " + totalSize / 1024 / 1024 + " MB (File: " + (downloadMediaFile + 1) + "/" + totalMediaFiles + ")";
                                tvDownloading.setText(display);
                                progressBar.setProgress((int) ((_media_size + downloaded) * 100 / totalSize));
                            }

                            @Override
                            public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
                                // The throwable is not inspected, so the chain moves to the next
                                // index whatever the result, and the listed size is counted as
                                // done either way.
                                _media_size += media_size;
                                downloadMediaFile++;
                                try {
                                    downloadFiles(downloadMediaFile);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return super.onResult(throwable, path, url, extra);
                            }
                        });
                    }
                }
            }
        } else {
            // With no subscription or no connection, no download runs and playback starts at once
            // from whatever files are already stored.
            startPlaylist(0);
        }
    }

    /**
     * Acts only when the download folder's size, as Util reports it divided by 1024 twice, is at
     * least maxCacheSize. It then deletes every file whose name matches no item in the current
     * list and clears the web view and Glide caches. Any failure while clearing Glide is ignored.
     */
    public void deleteUnused(double maxCacheSize) throws JSONException {
        double cache_size = utilities.getCacheFolderSize(save_location) / 1024.0 / 1024;
        if (cache_size < maxCacheSize) return;
        File dir = new File(save_location, "/");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                boolean delete_file = true;
                for (int i = 0; i < mediaArray.length(); i++) {
                    String media_uuid = mediaArray.getJSONObject(i).getString("uuid");
                    // Images are saved as .jpeg whatever their ext (see downloadFiles).
                    String media_ext = mediaArray.getJSONObject(i).getString("type").equals("image") ? "jpeg" : mediaArray.getJSONObject(i).getString("ext");
                    // A file is kept only when its name equals the saved name of an item in the
                    // current list.
                    if (file.getName().equals(media_uuid + "." + media_ext)) {
                        delete_file = false;
                    }
                }
                if (delete_file) file.delete();
            }
        }
        webapp.clearCache(true);
        try {
            Glide.get(context).clearMemory();
            Glide.get(context).clearDiskCache();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rotates the content container by 90, 180 or 270 degrees; any other value resets it to 0. For
     * 90 and 270, the container's width and height are swapped from rlScreen's current size before
     * rotating, so a 1920×1080 area gets a 1080×1920 container that fills it once turned. Sizes
     * are read as they are at the moment of the call, so they are zero before the first layout.
     */
    public void screenRotation(int degree) {
        if (degree == 90 || degree == 270) {
            llParent.setRotation(degree);
            RelativeLayout.LayoutParams layoutParams_Portrait = new RelativeLayout.LayoutParams(rlScreen.getHeight(), rlScreen.getWidth());
            layoutParams_Portrait.setMargins(0, 0, 0, -rlScreen.getHeight());
            layoutParams_Portrait.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            llParent.setLayoutParams(layoutParams_Portrait);
        } else if (degree == 180) {
            llParent.setRotation(degree);
            RelativeLayout.LayoutParams layoutParams_Portrait = new RelativeLayout.LayoutParams(rlScreen.getWidth(), rlScreen.getHeight());
            layoutParams_Portrait.setMargins(0, 0, 0, 0);
            layoutParams_Portrait.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            llParent.setLayoutParams(layoutParams_Portrait);
        } else {
            llParent.setRotation(0);
            RelativeLayout.LayoutParams layoutParams_Portrait = new RelativeLayout.LayoutParams(rlScreen.getWidth(), rlScreen.getHeight());
            layoutParams_Portrait.setMargins(0, 0, 0, 0);
            layoutParams_Portrait.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            llParent.setLayoutParams(layoutParams_Portrait);
        }
    }

    /**
     * Cancels downloads, clears the web and Glide caches, deletes the download folder and empties
     * the cached playlist, so an offline start shows the placeholder until a new playlist is
     * fetched. A fresh MainActivity is started as a new task 3 s later, and this one finishes at
     * once. The delayed start runs on a local Handler that onDestroy does not cancel.
     */
    public void clearCacheAndRestart() {
        DownloadImpl.getInstance(getApplicationContext()).cancelAll();
        webapp.clearCache(true);
        editor.putString("JSON", "").commit();
        try {
            utilities.deleteCacheFolder(save_location);
        } catch (Exception ignored) {
        }
        try {
            Glide.get(context).clearMemory();
            Glide.get(context).clearDiskCache();
        } catch (Exception ignored) {
        }
        Handler restart = new Handler();
        restart.postDelayed(() -> {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }, 3000);
        finish();
    }

    /**
     * The back key only toggles the settings panel, so it does not leave the player.
     */
    @Override
    public void onBackPressed() {
        if (llInfoScreen.getVisibility() == View.GONE) {
            llInfoScreen.setVisibility(View.VISIBLE);
        } else {
            llInfoScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Applies immersive mode again, logs the screen as on, keeps the Restart service in line with
     * the stored autostart choice, and attaches the connection listener while running is true. The
     * first connected event then starts everything else through the screen listener.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Vistaboard", "onStart");
        FullScreencall();
        sendLog("onStart", "Screen", "ON", 1);
        Log.i("Vistaboard", "onStart " + connectionListener);
        if (auto_start) {
            Log.i("Vistaboard", "onStart: autostart on");
            setAUTOSTART.setText("Autostart (ON)");
            startService(new Intent(this, Restart.class));
        } else {
            Log.i("Vistaboard", "onStart: autostart off");
            setAUTOSTART.setText("Autostart (OFF)");
            stopService(new Intent(this, Restart.class));
        }
        if (running)
            liveDatabase.getRoot().child(".info/connected").addValueEventListener(connectionListener);
    }

    /**
     * Erases the stored ids so the next launch goes to activation, and sets activation_screen so
     * onStop sends no OFF log or ping. The fields keep their old ids, so onDestroy still detaches
     * the listeners and cancels the timers.
     */
    public void activationScreen() {
        activation_screen = true;
        editor.putString("ownerID", "").commit();
        editor.putString("screenID", "").commit();
        Intent myIntent = new Intent(this, Activation.class);
        startActivity(myIntent);
        finish();
    }

    /**
     * Marks the activity as not running and, unless it is leaving for activation, logs OFF and
     * sends a ping with power false.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i("Vistaboard", "onStop " + connectionListener);
        running = false;
        if (!activation_screen) {
            sendLog("onStop", "Screen", "OFF", 0);
            sendPing(false);
        }
    }

    /**
     * Runs cleanup only when the ids were present at creation. It clears appState, logs the stop,
     * detaches both database listeners, cancels every timer Handler and releases the video player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("Vistaboard", "onDestroy");
        if (!ownerID.equals("") && !screenID.equals("")) {
            editor.putBoolean("appState", false).commit();
            Toast.makeText(context, "Stopped!", Toast.LENGTH_SHORT).show();
            sendLog("onStart", "Screen", "Stopped", 0);
            liveDatabase.child("users").child(ownerID).child("screens").child(screenID).removeEventListener(screenListener);
            liveDatabase.getRoot().child(".info/connected").removeEventListener(connectionListener);
            if (slideshowTime != null) slideshowTime.removeCallbacksAndMessages(null);
            if (scrollPage != null) scrollPage.removeCallbacksAndMessages(null);
            if (internalTime != null) internalTime.removeCallbacksAndMessages(null);
            if (offlineDelay != null) offlineDelay.removeCallbacksAndMessages(null);
            if (waitTimer != null) waitTimer.removeCallbacksAndMessages(null);
            if (delayPlaylist != null) delayPlaylist.removeCallbacksAndMessages(null);
            stopVideoPlayer();
        }
    }

    /**
     * Reports the bytes counted since the last report, together with the playlist size and id,
     * then zeroes the counter. If building the request throws JSONException, the counter is kept
     * for the next report.
     */
    public void sendBandwidth() {
        try {
            if (bandwidthSize > 0) {
                queueVolley.add(jsonServer.sendBandwidth(bandwidthSize, playlistSize, playlistID));
                bandwidthSize = 0;
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Queues a ping carrying the power state and standby count only while internet is true; pings
     * made offline are dropped.
     */
    public void sendPing(boolean power) {
        try {
            if (internet) {
                queueVolley.add(jsonServer.sendPing(power, standby));
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Queues a log entry with the session number, autostart flag and standby count only while
     * internet is true, so entries made offline are dropped. Callers pass values from 0 to 4 as
     * code.
     */
    public void sendLog(String where, String what, String error, int code) {
        try {
            if (internet) {
                queueVolley.add(jsonServer.sendLog(where, what, error, code, session, auto_start, standby));
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Switches to the offline version 7777 ms later and cancels any switch already waiting, so a
     * brief drop followed by reconnection changes nothing. When the wait ends, a subscribed device
     * that is still offline, or any call with forceOffline true, replays the cached playlist, or
     * shows the placeholder when none is stored. initPlaylist skips a body equal to the one
     * already playing. An unsubscribed device gets the placeholder. The stored orientation is
     * applied again in every case.
     */
    public void showOffline(boolean forceOffline) {
        if (offlineDelay != null) offlineDelay.removeCallbacksAndMessages(null);
        // Delay offline for a few seconds, in case the connection comes back
        offlineDelay = new Handler();
        offlineDelay.postDelayed(() -> {
            if (subscription) {
                if (!internet || forceOffline) {
                    Log.i("Vistaboard", "Display OFFLINE version");
                    String cached_json = pref.getString("JSON", "");
                    if (!cached_json.equals("")) {
                        initPlaylist(cached_json);
                    } else {
                        showScreen("default");
                    }
                    this.screenName = pref.getString("screenName", "");
                    this.playlistName = pref.getString("playlistName", "");
                    // The info panel shows the screen id as the code, along with the names saved
                    // by the last successful fetch.
                    debugInfo(this.screenName, this.screenID, "Offline", storage, this.playlistName);
                }
            } else {
                showScreen("default");
                Log.i("Vistaboard", "No subscription, no OFFLINE version");
            }
            screenRotation(pref.getInt("screen_options_orientation", 0));
        }, 7777);
    }

    /**
     * Writes the info panel text: name, upper-cased code, status, storage, playlist, a percentage
     * from Util, the local time of the update and the app version.
     */
    private void debugInfo(String screen_name, String screen_code, String status, String storage, String screen_playlist_name) {
        this.tvDebugInfo.setText("Name: " + screen_name + "\nCode: " + screen_code.toUpperCase() + "\nStatus: " + status + "\nStorage: " + storage + "\nPlaylist: " + screen_playlist_name + "\nFree memory: " + utilities.getUsedMemorySize() + "%\nUpdated: " + new SimpleDateFormat("d/M/yy, HH:mm", Locale.getDefault()).format(new Date()) + "\nVersion: " + utilities.getAppVersion() + "\n");
    }

    /**
     * Logs a "screenJSON" analytics event with the screen and playlist ids and names; any
     * exception is ignored.
     */
    private void sendAnalytics() {
        try {
            Bundle params = new Bundle();
            params.putString("screen_id", screenID);
            params.putString("screen_name", screenName);
            params.putString("screen_playlist_name", playlistName);
            params.putString("screen_playlist_uuid", playlistID);
            mFirebaseAnalytics.logEvent("screenJSON", params);
        } catch (Exception ignored) {
        }
    }

    /**
     * On API 12 to 18 the decor view gets the value View.GONE as its visibility flags. From API 19
     * the navigation bar is hidden in sticky immersive mode, so a swipe shows the bars briefly and
     * they hide again. Exceptions are ignored.
     */
    public void FullScreencall() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                View v = this.getWindow().getDecorView();
                v.setSystemUiVisibility(View.GONE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //for new api versions.
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(uiOptions);
            }
        } catch (Exception ignored) {
        }
    }

}
