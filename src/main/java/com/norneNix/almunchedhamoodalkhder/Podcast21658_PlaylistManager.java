/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one request at
 * a time, and reports each outcome by local broadcast. Every step writes a status to shared
 * preferences, so other components can query progress through readStatus and the is… helpers, even
 * while the service is not running. A load opens the named file, checks its age and makes the
 * result the static current playlist. An expand builds a new playlist from that current one plus
 * tracks read from resource string arrays, and can then save it. A save writes the current
 * playlist. A cancel is handled in onStartCommand on the main thread, so the volatile fields
 * shared with the worker thread carry the signal.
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

public class Podcast21658_PlaylistManager extends IntentService {

    /**
     * Process-wide current playlist. The loaded and expanded broadcasts set it, and so does
     * setCurrentPlaylist; expand and save read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * The last status this instance set. It is sent as EXTRA_STATUS in broadcasts and checked in
     * onDestroy; the persisted copy is what readStatus sees.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand on the main thread and read on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save so that a cancel can reach the operation in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Prefix for the action and broadcast names. Receivers can get it from getActionPrefix to
     * build matching filters; the extra names use a different prefix.
     */
    private static final String actionPrefix = "com.norneNix.almunchedhamoodalkhder.Podcast21658.PlaylistManager.";

    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file whose PREF_STATUS key holds the name of a PlaylistStatus
     * constant.
     */
    private static final String PREFNAME = "com.norneNix.almunchedhamoodalkhder.Podcast21658.PlaylistManager";
    private static final String PREF_STATUS  = "STATUS";
    /**
     * Default maximum file age for a load intent that carries no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Needs a non-null playlist and a non-empty name. If either is missing, or the write throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast is sent, carrying the
     * name when it is not null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        //-- Check if there is a playlist to save.
        boolean success = false;

        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {

            //-- Mark the status as "saving".
            setStatus(PlaylistStatus.SAVING);

            //-- Save the file.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null) {

                try {

                    // The SAVED status and the saved broadcast are reached only if this call
                    // returns without throwing.
                    this.loader.save(this, fileName);
                    success = true;

                    //-- Mark the status as "saved".
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);

                } catch (IOException e) {

                    // The exception is not rethrown; success stays false, so the block below
                    // reports the failure.
                    e.printStackTrace();
                }
            }
        }

        //-- On failure, mark the status as "error saving".
        if (!success) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        }
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the result is the last status written, which may come from an
     * earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit intent for this service. The max age is UPDATED_TODAY, which is 0, so
     * loadPlaylist accepts the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {

        final Intent intent = new Intent(Podcast21658_PlaylistManager.ACTION_LOAD, null, context, Podcast21658_PlaylistManager.class);
        intent.putExtra(Podcast21658_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        intent.putExtra(Podcast21658_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Podcast21658_PlaylistManager.UPDATED_TODAY);

        return intent;
    }

    /**
     * Read in onHandleIntent; when the extra is absent, ONE_DAY_MILLISECS is used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Evaluates to 0, and loadPlaylist treats any max age <= 0 as "skip the freshness test".
     */
    private static final long UPDATED_TODAY = 0 * 1000 * 60 * 60 * 24;

    /**
     * Returns the playlist only when the file opens and is fresh enough, otherwise null. Status
     * becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING (also when the open fails). If the open is
     * cancelled, status is left as the caller set it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {

        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {

                // Taken before the open, so the file's age is measured from when the load began.
                long now = System.currentTimeMillis();
                boolean tryFilesystem = true;
                this.loader.open(this, playlistFilename);
                // A failed open sets ERROR_LOADING here. A cancelled open sets nothing, so the
                // status stays LOADING as set by onHandleIntent.
                if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (this.loader.isCancelled() || this.loader.isFailed()) {

                    tryFilesystem = false;
                }

                if (tryFilesystem) {

                    // Example: a timestamp 1000 ms before now with a max of 86400000 gives age
                    // 1000, so the file is FRESH. A timestamp later than now gives a negative age,
                    // which is STALE unless the max is <= 0.
                    long fileAge = (now - this.loader.timestamp);
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {

                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the loaded broadcast;
                        // loadedPlaylist changes only in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains(PREF_STATUS)) {

                String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    public Podcast21658_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super(Podcast21658_PlaylistManager.class.getSimpleName());
    }

    /**
     * Every status change goes both to the field and to preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String prefName, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {

                ed.putString(prefName, status.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value.
                ed.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed. The filename and id
     * extras are added only when they are not null. Needs broadcastManager, which is set in
     * onCreate.
     */
    private void broadcastError(String errorFilename, String playlistId) {

        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, this.status.name());
        if (errorFilename != null) {

            result.putExtra(EXTRA_FILENAME, errorFilename);
        }
        if (playlistId != null) {

            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(result);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {

        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(result);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Every broadcast method relies on this field, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, the loader is left alone. Otherwise an active load or save
        // on it is flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING) {

            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {

                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An expander that is pending or still running is cancelled when the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent and dispatches on the action. Intents are
     * handled one at a time, so operations never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is set first so isLoadingOrExpanding is true for the whole request, even
                // on the invalid-name path until ERROR_LOADING replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always supplies
                // 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                Playlist playlist = null;

                //-- Validate parameters.
                if (playlistFilename == null || "".equals(playlistFilename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);

                } else {

                    //-- Load what we have; nothing if the file is missing or too old.
                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                    //-- Check if we were cancelled.
                    if (Podcast21658_PlaylistManager.this.cancelled || (Podcast21658_PlaylistManager.this.loader != null && Podcast21658_PlaylistManager.this.loader.isCancelled()) || (Podcast21658_PlaylistManager.this.expander != null && Podcast21658_PlaylistManager.this.expander.isCancelled())) {

                        // Any of the three cancel signals discards the result and leaves
                        // loadedPlaylist unchanged, although AudioService may already have
                        // received the playlist inside loadPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);

                    } else {

                        //-- Broadcast "not loaded" if no playlist, else broadcast "loaded" if we did load it.
                        if (playlist != null) {

                            // This call also makes the playlist the current one.
                            broadcastPlaylistLoaded(playlist, playlistFilename);

                        } else { // if we don't HAVE a playlist, then broadcast "not loaded" event.

                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                            // apart.
                            result.putExtra(EXTRA_STATUS, this.status.name());
                            result.putExtra(EXTRA_FILENAME, playlistFilename);

                            broadcastManager.sendBroadcast(result);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Expanding works on the static current playlist, so a load or setCurrentPlaylist
                // must have supplied one first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedAndNotExpandedPlaylist = getCurrentPlaylist();
                String loadedAndNotExpandedPlaylistId = null;

                if (loadedAndNotExpandedPlaylist != null) {

                    loadedAndNotExpandedPlaylistId = loadedAndNotExpandedPlaylist.id;
                    // Callers must supply all four resource ids; an absent extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String optionalSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    //-- Parameter containing the name of the file to store the expanded playlist in.

                    boolean saveAfterExpanding = !"".equals(optionalSaveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Stays null if the resources or the expander are unavailable, which leads to
                    // ERROR_EXPANDING below.
                    Playlist playlist = null;

                    //-- Check if we were cancelled.
                    if (this.cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedAndNotExpandedPlaylist.id);
                        // A cancel that arrived before expansion started skips all later steps,
                        // including the save.
                        return;

                    } else {

                        //-- Validate parameters.
                        if (loadedAndNotExpandedPlaylist != null) {

                            Resources res = getResources();

                            if (res != null) {

                                //-- Expand the playlist.
                                this.expander = new Playlist.PlaylistExpander(loadedAndNotExpandedPlaylist.id, loadedAndNotExpandedPlaylist.title);

                                if (this.expander != null) {

                                    // Fetched from the resource ids passed in the intent and
                                    // handed to addTracks together.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(typesResId);

                                    // Metadata copied from the source playlist so the built
                                    // playlist keeps it.
                                    this.expander.description = loadedAndNotExpandedPlaylist.description;
                                    this.expander.link = loadedAndNotExpandedPlaylist.link;
                                    this.expander.author = loadedAndNotExpandedPlaylist.author;
                                    this.expander.imageUrl = loadedAndNotExpandedPlaylist.imageUrl;

                                    playlist = this.expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    //-- Check if we were cancelled (expanding can take a while).
                    if (this.expander != null && this.expander.isCancelled()) {

                        // A cancel that arrives during expansion discards the built playlist
                        // without broadcasting or saving it.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedAndNotExpandedPlaylistId);

                    } else {

                        if (playlist != null) {

                            //-- Mark as expanded and tell the audio service.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist. The expanded one becomes
                            // current through broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(playlist);

                            //-- Broadcast "expanded" event.
                            if (playlist != null) {

                                // This call also makes the expanded playlist the current one.
                                broadcastPlaylistExpanded(playlist);
                            }

                            //-- Save the expanded playlist if asked to.
                            if (saveAfterExpanding) {

                                // savePlaylist overwrites EXPANDED with SAVED or ERROR_SAVING. A
                                // null filename still passes the empty-string check above, so it
                                // ends in ERROR_SAVING with an error broadcast.
                                savePlaylist(playlist, optionalSaveFilename);
                            }

                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedAndNotExpandedPlaylistId);
                        }
                    }

                } else {

                    // There is no current playlist, so neither a filename nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running
     * operation instead of waiting behind it. The intent is still passed on to super, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;

                if (this.loader != null) {

                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {

                    this.expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {

        if (playlist != null) {

            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
            loadedPlaylist = playlist;
            result.putExtra(EXTRA_FILENAME, playlistFilename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {

        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist gets the expanded
        // playlist.
        loadedPlaylist = expandedPlaylist;
        result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

        broadcastManager.sendBroadcast(result);
    }
}
