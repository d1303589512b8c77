package com.norneNix.almunchedhamoodalkhder;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED): the
 * map of that file, the registered one or else the one on disk (a new one if there is none),
 * marks the key DOWNLOADED at its path and is saved. SAVED carries the request's extras back,
 * ERROR tells of a file that could not be read or written. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SAVED = "com.norneNix.almunchedhamoodalkhder.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.norneNix.almunchedhamoodalkhder.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.norneNix.almunchedhamoodalkhder.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.norneNix.almunchedhamoodalkhder.extra.KEY";
    private static final String EXTRA_PATH = "com.norneNix.almunchedhamoodalkhder.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = ACTION_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // a file not written yet starts empty
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            action = ACTION_ERROR;
        }
        AudioCacheService.sendResult(this, action, intent, null);
    }
}
