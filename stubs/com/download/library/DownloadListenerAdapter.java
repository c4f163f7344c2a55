/* Stand-in for the download library (com.download.library), which no registry here serves: see DownloadImpl. */
package com.download.library;

import android.net.Uri;

/** The callbacks of a download, all on the main thread; each does nothing unless overridden. */
public class DownloadListenerAdapter {
    public void onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, Extra extra) {
    }

    public void onProgress(String url, long downloaded, long length, long usedTime) {
    }

    /** Called once at the end: throwable is null and path the saved file on success. */
    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
        return false;
    }
}
