package com.norneNix.almunchedhamoodalkhder;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named in EXTRA_FILENAME from the app's files into a new map, registers it
 * under that name with AudioCacheService, and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. The
 * broadcast carries the request's extras back.
 */
public class AudioCacheLoader extends IntentService {
    public static final String ACTION_LOADED = "com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_ERROR = "com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = ACTION_LOADED;
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.load(this, fileName);
            AudioCacheService.registerCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            action = ACTION_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = ACTION_ERROR;
        }
        AudioCacheService.sendResult(this, action, intent, null);
    }
}
