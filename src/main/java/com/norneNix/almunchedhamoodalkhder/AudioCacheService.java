/*
 * Keeps an in-memory map of cached audio episodes for whichever cache file is current, starts
 * downloads into it, and writes and reloads it through separate helper services. Clients bind to
 * it or send start intents. Download, delete and save requests become intents to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their local broadcasts come back to
 * four inner receivers that update the map and re-broadcast the outcome under this class's own
 * ACTION_ constants. Maps reach those services through a static name-to-map registry rather than
 * through intents. A count of active downloads keeps a foreground notification up, and comparing
 * the last change time with the last save time decides when the map is written out.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi query answers from the current map and falls back to an empty, NONE or
 * negative value when the map is null, which the shown code allows only after onDestroy.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi
{
    public AudioCacheService() {
    }

    /**
     * Name of the cache file whose map is current. Empty means none has been chosen yet, and
     * setCurrentFile then asks selectCache to merge the in-memory map into the first file it
     * selects.
     */
    private String currentFileName = "";
    /**
     * Name of a cache file to load once the save in progress ends; the saver receiver starts that
     * loader on any outcome of the matching save, and startLoader clears this slot when the same
     * name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * Wall-clock time of the last status change or completed load; saveIfChanged writes the map
     * only while this is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when the saver reports SAVED for the file being saved, not when the save is started.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding a share of the foreground notification; each
     * startForegroundNotification is meant to be matched by one releaseForegroundNotification, and
     * the notification is removed when the count reaches zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file the saver is writing now, or empty; startSaver refuses a second save of the same
     * name until a saver result clears it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file a plain load is running for, or empty; startLoader refuses the same name again
     * until a loader result clears it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs counted as in flight. Null and empty mean the same thing, because every removal nulls
     * the set once it empties, so reads go through isDownloading.
     */
    private Set<String> downloadingSet;

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static registry from cache file name to map, shared by every instance of this service and
     * reachable through getCacheMap, so a saver or loader started with only a file name can find
     * its map. It is created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Installed on every map this service makes current; a delete the map reports becomes an
     * ACTION_DELETED broadcast, or on failure an ACTION_ERROR broadcast whose message names the
     * path.
     */
    private AudioCacheMap.DeleteListener cacheCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Exists before any cache file is chosen. It has no status listener until onCreate attaches
     * one, and setCurrentFile may later merge its entries into the first selected file's map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);

    /**
     * Attached to the current map. Stamping lastChangeTime on each status change is what lets
     * saveIfChanged, releaseForegroundNotification and onDestroy write the map out later.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Optional extra listener; when non-null it hears each status change after the local broadcast
     * has gone out.
     */
    private StatusListener listener;

    /**
     * The count rises on every call while startForeground reuses one notification id, so a second
     * download only replaces the shown notification while the count records both owners.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamping keeps an extra release from driving the count below zero. Example: two downloads
     * give a count of 2; the first to finish leaves 1 and the notification stays; the second
     * leaves 0, so unsaved changes are written and stopForeground(true) removes the notification.
     */
    private void releaseForegroundNotification() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A caller holding a bound instance saves at once. Otherwise ACTION_SAVE_CACHE is sent with
     * the only-if-changed flag, which onStartCommand honours. If that intent has to create the
     * service, both timestamps start at zero, so nothing is written.
     */
    static void requestSave(Context caller, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, caller.getApplicationContext(),
                AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        caller.startService(intent);
    }

    /**
     * Empty or null names are ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap accepts no null values, and a later registration under the same name
     * replaces the earlier one.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Records in private preferences that the named cache file was not found or has been merged
     * away; ensureLoaded reads the same key and then skips that name. apply writes in the
     * background.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(SP_FILE_NOT_FOUND_ + key, true);
                editor.apply();
            }
        }
    }

    /**
     * Skips a null map, an empty name, or a name already being saved. The map is published in the
     * static registry before AudioCacheSaver starts, because the saver receives only the file
     * name. On Android O and later ContextCompat.startForegroundService uses
     * startForegroundService, which requires the started service to call startForeground promptly.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(fileName, cacheMap);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When the name is not registered yet, a fresh empty map is created, registered and handed to
     * a loader; mergeWithDefault plays no part on that path and the previous map is simply
     * replaced. When a map is registered, it takes over this service's listeners and, if asked and
     * distinct, absorbs the current map's entries before becoming current. Either way
     * currentFileName changes at once, even while a load is still running.
     */
    private void selectCache(String fileName, boolean mergeWithDefault) {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.deleteListener = cacheCallback;
            map.statusListener = statusListener;
            if (mergeWithDefault && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /** The cache file every screen makes current: where the players look for downloaded episodes. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * How the services it starts answer: a local broadcast of the action, carrying the request's
     * extras back, and the extras given (may be null).
     */
    static void sendResult(Context context, String action, Intent request, Intent extras) {
        Intent result = new Intent(action);
        // The category lets the result match filters that list CATEGORY_DEFAULT, as every filter
        // registered in onCreate does.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so any key that is also in extras ends up with the value
        // from extras.
        result.putExtras(request);
        if (extras != null) {
            result.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that was never
     * registered or was removed.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes the current map under currentFileName; before any file is selected that name is empty
     * and startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder serves every notification this service posts, so text and progress set for one
     * update stay until overwritten; download clears the text before it starts. The channel id is
     * the one onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Writes the current map under whatever name is given, not the map registered for that name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Private preferences file for the not-found flags; each flag's key is SP_FILE_NOT_FOUND_
     * followed by the cache file name.
     */
    private static final String SP_FILE_NAME = "AudioCacheService";
    private static final String SP_FILE_NOT_FOUND_ = "notfound_";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Start-intent actions that onStartCommand dispatches on.
     */
    public static final String ACTION_START = "com.norneNix.almunchedhamoodalkhder.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.norneNix.almunchedhamoodalkhder.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.norneNix.almunchedhamoodalkhder.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.norneNix.almunchedhamoodalkhder.AudioCache.action.SET_ITEM";

    /**
     * Local broadcasts this service sends to the rest of the app.
     */
    public static final String ACTION_CANCELLED     = "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_DELETED           = "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED";
    public static final String ACTION_DOWNLOADING       = "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED        = "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_STATUS_CHANGE     = "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ALREADY_IN_CACHE  = "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String ACTION_SAVED     = "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED";

    public static final String ACTION_DOWNLOAD = "com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE";
    public static final String ACTION_ERROR = "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR";

    /**
     * Extra keys for the intents this service sends; the receivers below read the helper services'
     * broadcasts with these same keys.
     */
    public static final String EXTRA_FILENAME = "com.norneNix.almunchedhamoodalkhder.extra.FILENAME";
    public static final String EXTRA_OVERWRITE = "com.norneNix.almunchedhamoodalkhder.extra.OVERWRITE";
    public static final String EXTRA_FROM_URI = "com.norneNix.almunchedhamoodalkhder.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.norneNix.almunchedhamoodalkhder.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE";
    private static final String EXTRA_MERGE_CAN_DELETE = "com.norneNix.almunchedhamoodalkhder.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.norneNix.almunchedhamoodalkhder.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_STATUS = "com.norneNix.almunchedhamoodalkhder.extra.STATUS";
    private static final String EXTRA_FILE = "com.norneNix.almunchedhamoodalkhder.extra.FILE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.norneNix.almunchedhamoodalkhder.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.norneNix.almunchedhamoodalkhder.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.norneNix.almunchedhamoodalkhder.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norneNix.almunchedhamoodalkhder.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.norneNix.almunchedhamoodalkhder.extra.KEY";
    private static final String EXTRA_PATH = "com.norneNix.almunchedhamoodalkhder.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES";

    /**
     * Autoplay flag and the PendingIntent to send once an autoplay download has finished.
     */
    public static final String EXTRA_AUTOPLAY = "com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT";


    /**
     * Returns -1 when no map is current.
     */
    @Override
    public int getProgress(String path) {
        if (cacheMap != null) {
            return cacheMap.getProgress(path);
        }
        return -1;
    }

    /**
     * Created lazily because every removal nulls the set once it empties.
     */
    private void addDownloading(String fileName) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(fileName);
    }

    /**
     * This setter and the two below do nothing when no map is current.
     */
    public void setProgress(String path, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(path, progress);
        }
    }

    public void setProgressAndStatus(String path, int progress, CacheItem.CacheStatus cacheState) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(path, progress, cacheState);
        }
    }

    public void setStatus(String path, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(path, status);
        }
    }

    /**
     * Never overwrites and passes no PendingIntent, so when this download finishes the autoplay
     * check finds nothing to send.
     */
    public boolean download(String uri, boolean autoplay) {
        return download(uri, false, autoplay, null);
    }

    /**
     * Returns true when a download starts, when one is already running and when the file is
     * already cached; false only when there is no map, the URI is null or empty, or external
     * storage is unavailable.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already in flight returns before the count changes, so one download holds only one
        // share of the foreground notification.
        if (isDownloading(uri)) {
            return true;
        }
        // The notification goes up before any check, so every path below that does not hand the
        // URI to FileDownloader must call releaseForegroundNotification to undo this increment.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                // An entry marked downloaded counts only while its file still exists; if the file
                // is gone the URI falls through to a fresh download.
                if (cacheMap.isDownloaded(uri)) {
                    String dlPath = cacheMap.getPath(uri);
                    if (new File(dlPath).exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(uri, dlPath);
                        releaseForegroundNotification();
                        return true;
                    }
                }
            }
            // Without external storage nothing is queued and control falls through to the release
            // and return false at the end.
            if (StorageUtils.isExternalStorageAvailable()) {
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                File destPath = new File(cacheMap.getDirectory());
                destPath.mkdirs();
                // The target path is stored in the map now, so the key-to-path link exists before
                // FileDownloader reports back.
                String filePath = cacheMap.buildPath(uri);
                cacheMap.setPath(uri, filePath);
                Intent intent;
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current cache file name travels with the download so FileDownloaderReceiver
                // can tell whether a result belongs to the map that is current when it arrives or
                // must be forwarded to AudioCacheUpdater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the already-in-cache check above runs.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mtList = new ArrayList<>();
                mtList.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mtList);
                startService(intent);
                // The URI counts as in flight from here; a DOWNLOADED, CANCELLED or ERROR
                // broadcast, or the updater's result, removes it and releases the notification
                // share taken above.
                addDownloading(uri);
                return true;
            }
        }
        releaseForegroundNotification();
        return false;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String path) {
        if (cacheMap != null) {
            return cacheMap.getStatus(path);
        }
        // NONE is returned when no map is current.
        return CacheItem.CacheStatus.NONE;
    }

    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        // Empty string when no map is current.
        return "";
    }

    /**
     * Sent locally with CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category to
     * match.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The status is sent by name so receivers can parse it with CacheStatus.valueOf. It must not be
     * null.
     */
    void broadcastStatusChange(String filePath, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty file and no message, so listeners cannot tell which item failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for per-item failures, such as a file that could not be deleted.
     */
    void broadcastErrorMessage(String filePath, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Clients bound through ServiceBinder get this instance and call the AudioCacheApi methods
        // directly on it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one is low importance, hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder before a listener is attached, so
        // the listener never goes onto the placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
        }
        cacheMap.statusListener = statusListener;

        // Helper service results are received only while this service is alive. Each filter names
        // the actions it expects and includes CATEGORY_DEFAULT, so broadcasts carrying that
        // category, as sendResult builds them, still match.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the guard here means no save of this instance is blocked by a stale
                // name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Refuses an empty name or one whose load is already running; the loader receiver clears
     * loadingFileName on its results. The loader is started as an ordinary service, unlike the
     * saver.
     */
    void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(intent);
        // A load that was waiting behind a save has now started, so it is dropped from the pending
        // slot.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Checks for null because downloadingSet is null whenever nothing is in flight.
     */
    boolean isDownloading(String filePath) {
        return downloadingSet != null && filePath != null && downloadingSet.contains(filePath);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results of work still running, including the save
        // started below, are no longer handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map statically before it starts the saver, so the saver can
        // still reach it after this instance is gone.
        saveIfChanged();
        if (cacheMap != null) {
            // The registered map outlives this instance; detaching its listeners stops it from
            // calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Each start intent is dispatched on its action; START_NOT_STICKY keeps the system from
        // recreating the service after killing it unless start intents are still pending.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do, the service is just started
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // With no file name given, the current file is used; if neither is set, fileName stays
            // empty and startSaver ignores it.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Without the flag the save always runs; with it, the save runs only if a status
            // change or load has happened since the last SAVED result.
            boolean saveOnlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!saveOnlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The same defaulting as for saves; startLoader then skips a name that is already
            // loading.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent is passed through to FileDownloader, and the downloader receiver
            // sends it later if autoplay is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFromCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * fileName must not be null, and an empty or already current name is ignored. Switching files
     * first publishes and saves the outgoing map under its own name, then makes the new file
     * current without merging. With no map, the new file is selected directly.
     */
    public void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            // no cache selected yet: merge the default cache into the new one
            if (currentFileName == null || currentFileName.length() <= 0) {
                selectCache(fileName, true);
                return;
            }
            // Registering before the save lets the saver find the map by the outgoing name, and
            // lets selectCache reuse it if that file becomes current again.
            AudioCacheService.registerCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        selectCache(fileName, false);
    }

    /**
     * A download result is handled when it was started for the current cache file or when the
     * current map already holds the URI; finished downloads for other files are also forwarded to
     * the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current;
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True only if the cache file recorded when the download was started is the one
            // current now. Example: started under a.dat, then b.dat made current, gives false.
            current = fileName != null && fileName.equals(currentFileName);
            if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adding to a set is idempotent, so a URI already tracked by download stays
                    // counted once.
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Becomes true when the download belongs to the current file or is still
                    // listed as in flight; only then is a notification share released.
                    boolean decrementOnStop = false;
                    if (current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // Autoplay fires here only for the current file; for other files the
                        // extras go on to the updater, and the updater receiver checks its SAVED
                        // result for autoplay.
                        if (autoplay && current) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        if (current || isDownloading(fromUri)) {
                            decrementOnStop = true;
                        }
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        // Only current-file results are announced here; the others are announced
                        // when the updater reports SAVED.
                        if (current) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        if (decrementOnStop) {
                            releaseForegroundNotification();
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!current) {
                        // Also runs when the current map held the URI, so both the current map and
                        // the download's own cache file record it.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original broadcast's extras are copied first, then the three
                                // keys the updater needs are set explicitly.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            serviceIntent.putExtra(EXTRA_KEY, fromUri);
                            serviceIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String fileTitle = intent.getStringExtra(EXTRA_TO_PATH);
                    if (fileTitle == null) {
                        fileTitle = "";
                    } else {
                        // Keeps only the file name for the notification text, trying '/' first and
                        // '\\' only if there is no '/'. Example: "/storage/cache/ep7.mp3" becomes
                        // "ep7.mp3"; a name without a separator stays as it is.
                        int lastSlash = fileTitle.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = fileTitle.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            fileTitle = fileTitle.substring(lastSlash + 1);
                        }
                    }
                    // Byte counts are narrowed to int for the progress bar, so sizes beyond
                    // Integer.MAX_VALUE bytes wrap.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Notifying with the id that startForeground used replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // The same release rule as for DOWNLOADED: release only for the current file
                    // or a URI still in flight.
                    boolean decrementOnStop = false;
                    if (current || isDownloading(fromUri)) {
                        decrementOnStop = true;
                    }

                    if (downloadingSet != null) {
                        downloadingSet.remove(fromUri);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    if (decrementOnStop) {
                        releaseForegroundNotification();
                    }
                }
            }

            if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A message from the downloader is forwarded with the URI; without one, the
                    // generic error carries no URI.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean decrementOnStop = false;
                    if (current || isDownloading(fromUri)) {
                        decrementOnStop = true;
                    }

                    if (downloadingSet != null) {
                        downloadingSet.remove(fromUri);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    if (decrementOnStop) {
                        releaseForegroundNotification();
                    }
                }
            }
        }

        void broadcastDownloading(String fromUri, String path) {
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, path);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Only results for the file named in savingFileName count; each of SAVED, CANCELLED and ERROR
     * clears that guard and then starts any loader waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // From here hasChangedSinceSave is false until the next status change or load.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(fileName);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
                return;
            }
            if ("com.norneNix.almunchedhamoodalkhder.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.norneNix.almunchedhamoodalkhder.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

        void broadcastSaved(String fileName) {
            Intent intent = new Intent();
            intent.setAction(ACTION_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles two kinds of load, told apart by EXTRA_MERGE_CAN_DELETE on the result: a plain load
     * of the current file started by startLoader, and a merge load started by ensureLoaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_CAN_DELETE, false);
                if (mergeAndDelete) {
                    // A merge load of the current file, or one whose map is not registered, is
                    // dropped.
                    if (fileName.length() <= 0 || fileName.equals(currentFileName)) {
                        return;
                    }
                    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                    if (map == null) {
                        return;
                    }
                    if (map != null) {
                        // The loaded map absorbs the current one and becomes current under the
                        // unchanged current file name, so its entries are saved under that name
                        // from now on.
                        map.deleteListener = cacheCallback;
                        map.statusListener = statusListener;
                        if (map != cacheMap && cacheMap != null) {
                            map.merge(cacheMap);
                        }
                        cacheMap = map;
                        AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                    }
                    // The merged file is deleted from internal storage in the background with the
                    // result ignored, marked not found so ensureLoaded skips it, and dropped from
                    // the registry.
                    File file = getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                            }
                        });
                        deleteTask.execute(path);
                    }
                    markNotFound(AudioCacheService.this, fileName);
                    if (fileName != null && fileName.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(fileName);
                        }
                    }
                    // Counting the merge as a change makes the next saveIfChanged write the
                    // combined map under the current file name.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded (fileName);
                } else {
                    // A plain load is applied only while its file is still current; selectCache
                    // then takes the registered map and merges the current one into it when they
                    // differ.
                    if (fileName.equals(currentFileName)) {
                        selectCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded (fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_CAN_DELETE, false);
                // A missing file in a merge load is recorded so ensureLoaded does not ask for it
                // again; a plain load's failure is reported only for the file being loaded.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.norneNix.almunchedhamoodalkhder.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_CAN_DELETE, false);
                // Merge-load errors are dropped without a broadcast or a not-found mark, so
                // ensureLoaded may try that file again.
                if (mergeAndDelete) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Finishes the bookkeeping for downloads that belonged to another cache file, once the updater
     * has recorded them there.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String dlPath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // If the key is still in flight, its entry and notification share are cleared
                    // here; if FileDownloaderReceiver already released it, the download is only
                    // announced.
                    if (isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(key, dlPath);
                        releaseForegroundNotification();
                    } else {
                        broadcastDownloaded(key, dlPath);
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                // Only keys still in flight release a share, so a key released earlier is not
                // released twice.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloadingSet != null) {
                        downloadingSet.remove(fromUri);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    releaseForegroundNotification();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloadingSet != null) {
                        downloadingSet.remove(fromUri);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    releaseForegroundNotification();
                }
            }
        }
    }

    /**
     * Returns true as soon as the key is marked downloaded, before any background delete finishes
     * and even when no path is stored. Returns false when there is no map, no key, no external
     * storage, or the item is not downloaded. Outcomes arrive as ACTION_DELETED or ACTION_ERROR
     * broadcasts.
     */
    public boolean deleteFromCache(final String key) {
        if (cacheMap != null && key != null && key.length() > 0
                && StorageUtils.isExternalStorageAvailable()) {
            if (cacheMap.isDownloaded(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                // The callback reads the cacheMap field when the delete finishes,
                                // so it updates whichever map is current then.
                                if (success) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // A file that is already gone is reset to READY silently, with no
                        // broadcast.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
     * updates the status and releases the notification share.
     */
    public void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.norneNix.almunchedhamoodalkhder.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }

    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // CacheItem.empty() is returned when no map is current.
        return CacheItem.empty();
    }

    public boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public String getCacheKey(String filePath) {
        if (cacheMap != null) {
            return cacheMap.getKey(filePath);
        }
        return "";
    }

    /**
     * Pinning is stored as the map's downloaded flag, so a pinned key counts as downloaded for
     * download, deleteFromCache and isDownloaded.
     */
    public void setPinned(String path, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(path, pinned);
        }
    }

    /**
     * Loads another cache file only to merge it into the current map. fileName must not be null;
     * empty names, names marked not found and the current name are skipped. There is no
     * loadingFileName guard here, so repeated calls start repeated loads.
     */
    public void ensureLoaded(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        boolean isNotFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean(SP_FILE_NOT_FOUND_ + fileName, false);
            }
        }
        if (isNotFound) {
            return;
        }
        if (fileName.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The merge flag makes the loader receiver merge, delete and mark this file instead of
        // making it current.
        intent.putExtra(AudioCacheService.EXTRA_MERGE_CAN_DELETE, true);
        startService(intent);
    }

}
