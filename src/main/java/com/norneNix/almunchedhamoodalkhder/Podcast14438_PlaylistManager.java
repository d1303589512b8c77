/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in private shared preferences, so the static helpers such as
 * isLoadingOrExpanding can read progress from any context without a service instance. A loaded or
 * expanded playlist becomes the static currentPlaylist, which a later expand uses as its source
 * and a later save writes out. Cancel requests are acted on in onStartCommand on the main thread,
 * which marks the active loader or expander cancelled so the worker sees it once its current step
 * returns.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast14438_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is the shared prefix from getActionPrefix plus a suffix, for
     * example the prefix followed by "action.LOAD"; receivers must match these full strings.
     */
    public static final String ACTION_CANCEL = String.valueOf(getActionPrefix()) + "action.CANCEL";
    public static final String ACTION_EXPAND = String.valueOf(getActionPrefix()) + "action.EXPAND";
    public static final String ACTION_LOAD = String.valueOf(getActionPrefix()) + "action.LOAD";
    public static final String ACTION_SAVE = String.valueOf(getActionPrefix()) + "action.SAVE";
    public static final String APP_SETTINGS = "com.norneNix.almunchedhamoodalkhder.Podcast14438.PlaylistManager";
    public static final String BROADCAST_ERROR = String.valueOf(getActionPrefix()) + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum age applied when a load intent carries no EXTRA_MAX_AGE_MILLISECS: 86,400,000 ms,
     * which is 24 hours.
     */
    static final long FILE_MAX_AGE_MILLISECS = 86400000;
    public static final String SKEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of this service and by callers of the static
     * accessors; set by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy while
     * onHandleIntent reads them on the worker thread. No code here clears cancelled, so once a
     * cancel arrives it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Expander of the expand in progress, kept in a field so a cancel or onDestroy can reach it.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Loader of the load or save in progress, replaced by each loadPlaylist and savePlaylist call.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Last status set; setStatus keeps the persisted copy equal to it.
     */
    private volatile PlaylistStatus status;

    public Podcast14438_PlaylistManager() {
        super("Podcast14438_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 tells loadPlaylist to skip the age check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filePathName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast14438_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePathName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds a stale file, or throws. STALE,
     * NOT_FOUND and ERROR_LOADING (also for a failure) are set here. On cancel the caller's
     * LOADING status is left as it is.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Only the exception handlers assign newStatus; other paths set their status directly.
        PlaylistStatus newStatus = null;
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Now is taken before the file is opened, so time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                store.open(this, fileName);
                // A failed open sets ERROR_LOADING; unless the loader was also cancelled, the else
                // branch below then returns null.
                if (store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!store.isCancelled()) {
                    if (!store.isFailed()) {
                        long age = now - store.timestamp;
                        // The age check is off when maxAge is 0 or less; otherwise age must lie in
                        // 0..maxAge. With maxAge 86400000, a file written 2 h ago has age 7200000
                        // and loads as FRESH, one written 25 h ago has age 90000000 and is STALE,
                        // and a timestamp ahead of now gives a negative age and is also STALE.
                        if (!(maxAge <= 0 || (age >= 0 && age <= maxAge))) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        return playlist;
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any ContextWrapper in the app
     * whether or not the service is running; returns UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
        if (sp != null && sp.contains(SKEY_PLAYLIST_STATUS)) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus constant name.
            return PlaylistStatus.valueOf(sp.getString(SKEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.norneNix.almunchedhamoodalkhder.Podcast14438.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Ends in SAVED with a saved broadcast on success; a null playlist, a null or empty name, or
     * an IOException end in ERROR_SAVING with an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist aPlaylist, String fileName) {
        if (aPlaylist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(aPlaylist);
        if (store != null) {
            try {
                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * All status changes go through here. broadcastError reads this.status, so callers set the
     * status before broadcasting an error.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus(SKEY_PLAYLIST_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so once setStatus returns the new status is already stored for
     * readStatus callers.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status current at send time; the file name and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three query the persisted status, not a live instance; isSavingOrExpanding, for
     * example, is true only for SAVING or EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in this class sends through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    public void onDestroy() {
        // When the service is destroyed, a loader still loading or saving is marked cancelled
        // unless the status is SAVING, and a pending or running expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.store != null
                && (this.store.isLoading() || this.store.isSaving())) {
            this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load, including the file-name check below.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the 24-hour default applies; createLoadIntent passes 0
                // instead.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FILE_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);
                // Cancellation is checked before the result, so even a successfully loaded
                // playlist is dropped with CANCELLED_LOADING and never becomes current.
                if (this.cancelled || ((this.store != null && this.store.isCancelled())
                        || (this.builder != null && this.builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Made current before the broadcast so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader was cancelled.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            }
            Playlist playlist;
            if (ACTION_EXPAND.equals(action)) {
                String playlistId;

                setStatus(PlaylistStatus.EXPANDING);
                // The expand source is the current playlist; when there is none, control skips to
                // ERROR_EXPANDING below with no playlist id.
                Playlist shortPlaylist = currentPlaylist;
                if (shortPlaylist != null) {
                    playlistId = shortPlaylist.id;
                    playlist = null;
                    // Each extra is the id of a string-array resource passed to addTracks; a
                    // missing extra gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistName = intent.getStringExtra(EXTRA_FILENAME);
                    // A name of "" disables saving, but a missing name with the flag set still
                    // gives true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(savePlaylistName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (this.cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shortPlaylist.id);
                        return;
                    } else if (shortPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the id, title, description, image URL,
                            // author and link of the short one; only its tracks come from the
                            // resource arrays.
                            this.builder = new Playlist.PlaylistExpander(shortPlaylist.id,
                                    shortPlaylist.title);
                            if (this.builder != null) {
                                this.builder.description = shortPlaylist.description;
                                this.builder.imageUrl = shortPlaylist.imageUrl;
                                this.builder.author = shortPlaylist.author;
                                this.builder.link = shortPlaylist.link;
                                playlist = this.builder
                                        .addTracks(resources.getStringArray(filesResId),
                                                resources.getStringArray(titlesResId),
                                                resources.getStringArray(descrResId),
                                                resources.getStringArray(typesResId))
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander wins over any built result and ends in
                    // CANCELLED_EXPANDING; otherwise a null result means ERROR_EXPANDING.
                    if (this.builder == null || !this.builder.isCancelled()) {
                        if (playlist != null) {
                            // EXPANDED is set before AudioService is told and the broadcast goes
                            // out; an optional save afterwards moves the status on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, savePlaylistName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                playlist = null;
                playlistId = null;
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // Cancel requests are handled in onStartCommand.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread as each intent arrives, before
        // queueing it, so a cancel reaches work already running on the worker thread instead of
        // waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super and queued; onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
