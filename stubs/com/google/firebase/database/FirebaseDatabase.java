/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves. It has only
 * the members the app calls and talks to the database stand-in (stubs/database.js) over its REST
 * API at the URL of the string resource firebase_database_url. A background thread reads each
 * listened path every half second; listeners get the current value and every change on the main
 * thread. ".info/connected" is true while the server answers and false while it does not. A refused
 * read calls onCancelled with the server's error message ("Permission denied") and drops the
 * listener, as the real client does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final String CONNECTED = ".info/connected";
    private static FirebaseDatabase instance;

    private final String url;
    private final Map<ValueEventListener, Watch> watches = new LinkedHashMap<>();
    private Thread poller;

    private static class Watch {
        final String path;
        String last;

        Watch(String path) {
            this.path = path;
        }
    }

    private FirebaseDatabase(String url) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static synchronized FirebaseDatabase getInstance() {
        String url = FirebaseApp.getInstance().getOptions().getDatabaseUrl();
        if (instance == null || !instance.url.equals(url)) instance = new FirebaseDatabase(url);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void watch(String path, ValueEventListener listener) {
        watches.put(listener, new Watch(path));
        if (poller == null) {
            poller = new Thread(this::poll, "database-stand-in");
            poller.setDaemon(true);
            poller.start();
        }
    }

    synchronized void unwatch(String path, ValueEventListener listener) {
        Watch watch = watches.get(listener);
        if (watch != null && watch.path.equals(path)) watches.remove(listener);
    }

    private void poll() {
        while (true) {
            List<Map.Entry<ValueEventListener, Watch>> current;
            synchronized (this) {
                if (watches.isEmpty()) {
                    poller = null;
                    return;
                }
                current = new ArrayList<>(watches.entrySet());
            }
            boolean answered = true;
            try {
                get(CONNECTED);
            } catch (IOException e) {
                answered = false;
            }
            for (Map.Entry<ValueEventListener, Watch> entry : current) {
                Watch watch = entry.getValue();
                String body;
                if (watch.path.equals(CONNECTED)) {
                    body = String.valueOf(answered);
                } else {
                    if (!answered) continue;
                    try {
                        String[] response = get(watch.path);
                        if (!response[0].equals("200")) {
                            cancel(entry.getKey(), watch, new JSONObject(response[1]).optString("error", "HTTP " + response[0]));
                            continue;
                        }
                        body = response[1];
                    } catch (Exception e) {
                        continue;
                    }
                }
                if (!body.equals(watch.last)) {
                    watch.last = body;
                    deliver(entry.getKey(), watch, () -> entry.getKey().onDataChange(new DataSnapshot(body)));
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void cancel(ValueEventListener listener, Watch watch, String message) {
        deliver(listener, watch, () -> {
            unwatch(watch.path, listener);
            listener.onCancelled(new DatabaseError(message));
        });
    }

    // Runs the callback on the main thread, unless the listener was removed in the meantime.
    private void deliver(ValueEventListener listener, Watch watch, Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (watches.get(listener) != watch) return;
            }
            callback.run();
        });
    }

    // GET <url>/<path>.json: the status code and the body.
    private String[] get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + path + ".json").openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                in.close();
            }
            return new String[]{String.valueOf(code), out.toString("UTF-8")};
        } finally {
            connection.disconnect();
        }
    }
}
