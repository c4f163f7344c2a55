package kiosk.screen.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/* Βοηθητικές μέθοδοι: μνήμη, έκδοση εφαρμογής, αποθηκευτικός χώρος και φάκελος cache */
public class Util {
    Context context;

    public Util(Context context) {
        this.context = context;
    }

    // Used heap of the app in percent of the most it may take.
    public long getUsedMemorySize() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory();
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    // Size in bytes of every file under the folder.
    public long getCacheFolderSize(File dir) {
        long size = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getCacheFolderSize(file) : file.length();
            }
        }
        return size;
    }

    // Deletes the folder with everything in it.
    public void deleteCacheFolder(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteCacheFolder(file);
            }
        }
        dir.delete();
    }
}
