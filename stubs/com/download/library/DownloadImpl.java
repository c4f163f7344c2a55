/*
 * Stand-in for the download library (com.download.library), which no registry here serves. It has
 * only the members the app calls: getInstance(context).url(..).target(File).enqueue(listener)
 * downloads the URL over HTTP into the target file, one download at a time, with onStart,
 * onProgress and onResult on the main thread; cancelAll stops the running and waiting downloads
 * without calling them back and deletes their part-written files.
 */
package com.download.library;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadImpl {
    private static DownloadImpl instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger generation = new AtomicInteger();

    public static synchronized DownloadImpl getInstance(Context context) {
        if (instance == null) instance = new DownloadImpl();
        return instance;
    }

    public Request url(String url) {
        return new Request(url);
    }

    public void cancelAll() {
        generation.incrementAndGet();
    }

    public class Request {
        private final String url;
        private File target;

        Request(String url) {
            this.url = url;
        }

        public Request target(File file) {
            this.target = file;
            return this;
        }

        public void enqueue(DownloadListenerAdapter listener) {
            int started = generation.get();
            executor.execute(() -> download(listener, started));
        }

        private void download(DownloadListenerAdapter listener, int started) {
            Extra extra = new Extra();
            long begin = System.currentTimeMillis();
            Throwable failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                try {
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
                    long length = connection.getContentLengthLong();
                    String type = connection.getContentType();
                    String disposition = connection.getHeaderField("Content-Disposition");
                    post(started, () -> listener.onStart(url, "", disposition, type, length, extra));
                    target.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[65536];
                        long downloaded = 0, shown = 0;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            if (generation.get() != started) throw new IOException("cancelled");
                            out.write(buffer, 0, n);
                            downloaded += n;
                            long now = System.currentTimeMillis();
                            if (now - shown >= 200 || downloaded == length) {
                                shown = now;
                                long done = downloaded;
                                post(started, () -> listener.onProgress(url, done, length, now - begin));
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                failure = e;
                target.delete();
            }
            if (generation.get() != started) {
                target.delete();
                return;
            }
            Throwable result = failure;
            post(started, () -> listener.onResult(result, result == null ? Uri.fromFile(target) : null, url, extra));
        }

        // Calls the listener on the main thread, unless cancelAll came in between.
        private void post(int started, Runnable call) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (generation.get() == started) call.run();
            });
        }
    }
}
