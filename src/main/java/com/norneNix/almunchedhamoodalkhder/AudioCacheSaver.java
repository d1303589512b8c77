package com.norneNix.almunchedhamoodalkhder;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under EXTRA_FILENAME to the app's file of that
 * name, and broadcasts SAVED, or ERROR, or CANCELLED when no map is registered under the name. It
 * is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    public static final String ACTION_SAVED = "com.norneNix.almunchedhamoodalkhder.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.norneNix.almunchedhamoodalkhder.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.norneNix.almunchedhamoodalkhder.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that writes a cache file, on AudioCacheService's channel.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = ACTION_SAVED;
        if (map == null) {
            action = ACTION_CANCELLED;
        } else {
            try {
                map.save(this, fileName);
            } catch (IOException e) {
                action = ACTION_ERROR;
            }
        }
        AudioCacheService.sendResult(this, action, intent, null);
    }
}
