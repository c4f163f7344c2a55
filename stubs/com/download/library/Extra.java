/* Stand-in for the download library (com.download.library), which no registry here serves: see DownloadImpl. */
package com.download.library;

import java.io.File;

/** What a download was asked for. */
public class Extra {
    public final String url;
    public final File target;

    Extra(String url, File target) {
        this.url = url;
        this.target = target;
    }
}
