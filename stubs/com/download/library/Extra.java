/* Stand-in for the download library (com.download.library), which no registry here serves: see DownloadImpl. */
package com.download.library;

/** Handed to the callbacks with each download; the app reads nothing from it. */
public class Extra {
}
