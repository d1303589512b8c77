package com.norneNix.almunchedhamoodalkhder;

import android.os.Environment;

import java.io.File;

/**
 * External storage checks, and the folder in the app's part of external storage that downloaded
 * episodes go to.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when external storage can be read: mounted, read-write or read-only.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when external storage is mounted read-write, so downloads can be written there.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.norneNix.almunchedhamoodalkhder/files/audio").getPath();
    }
}
