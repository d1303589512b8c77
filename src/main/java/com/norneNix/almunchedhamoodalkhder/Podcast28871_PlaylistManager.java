/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the service's worker thread. A
 * CANCEL request is acted on as soon as it arrives in onStartCommand, while earlier work may still
 * be running. Each handler moves a PlaylistStatus through setStatus, which keeps it in a field and
 * also writes it to a private preference file, so the static isLoading, isExpanding, isSaving and
 * getStatus helpers can read it from any context. Results leave as local broadcasts carrying the
 * filename, playlist id or status name. Successful loads and expands also replace the process-wide
 * current playlist that EXPAND and SAVE read, so those two actions need a playlist set beforehand
 * by LOAD, EXPAND or setCurrentPlaylist.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * requests handled: LOAD, EXPAND, SAVE, CANCEL
 */

public class Podcast28871_PlaylistManager extends IntentService
    {
        // common prefix for the intent actions and broadcasts named below.
        private static String prefix = "com.norneNix.almunchedhamoodalkhder.Podcast28871.PlaylistManager.";
        
        //////////////////////////////////////////////////////////////////////////
        // intent actions, broadcasts and extended data keys
        //////////////////////////////////////////////////////////////////////////
        
        // intent actions
        public static final String ACTION_LOAD = prefix + "action.LOAD";
        public static final String ACTION_EXPAND = prefix + "action.EXPAND";
        public static final String ACTION_SAVE = prefix + "action.SAVE";
        /**
         * CANCEL is acted on in onStartCommand on the main thread, before IntentService queues the
         * intent, so it can stop a load or expand already running on the worker thread.
         */
        public static final String ACTION_CANCEL = prefix + "action.CANCEL";

        // broadcasts
        public static final String Broadcast_Playlist_loaded = prefix + "broadcast.PLAYLIST_LOADED";
        /**
         * Sent when LOAD ends without a playlist and without cancellation; EXTRA_STATUS then
         * carries the status name left by loadPlaylist.
         */
        public static final String Broadcast_Playlist_not_loaded = prefix + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String Broadcast_Playlist_expanded = prefix + "broadcast.PLAYLIST_EXPANDED";
        public static final String Broadcast_Playlist_saved = prefix + "broadcast.PLAYLIST_SAVED";
        /**
         * Sent for failures and cancellations of all three actions, not only EXPAND, always with
         * EXTRA_STATUS and, when known, the filename or playlist id.
         */
        public static final String Broadcast_Expand_Error = prefix + "broadcast.ERROR";
        
        // extended data keys
        public static final String EXTRA_STATUS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS";
        public static final String EXTRA_FILENAME = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME";
        /**
         * Age limit for LOAD in milliseconds; 0 or less turns the age check off, and an intent
         * without this extra gets 86400000 ms, which is 24 hours.
         */
        public static final String EXTRA_MAX_AGE_MILLISECS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS";

        public static final String EXTRA_PLAYLIST_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.PLAYLIST_ID";
        public static final String EXTRA_FILES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        /**
         * Honoured only when the filename extra is not empty; the expanded playlist then goes
         * through the same savePlaylist path as SAVE.
         */
        public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        
        //////////////////////////////////////////////////////////////////////////
        // main class definition
        //////////////////////////////////////////////////////////////////////////
        
        private static Playlist currentPlaylist;
        /**
         * Created in onCreate, so it is ready before any intent reaches onHandleIntent.
         */
        private LocalBroadcastManager broadcastManager;
        
        /**
         * Written by onStartCommand on the main thread and read on the worker thread, hence
         * volatile; nothing here sets it back to false, so it stays true for the rest of this
         * service instance.
         */
        private volatile boolean cancelled;
        /**
         * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its
         * name, and onDestroy reads it to leave a running save alone.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Replaced by each load and each save, and read from the main thread by onStartCommand and
         * onDestroy to cancel work in flight.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Set only by handleActionExpand; the main thread cancels it through cancel().
         */
        private volatile Playlist.PlaylistExpander expander;
        
        public static String getPrefix()
            {
                return prefix;
            }
        
        /**
         * Reports true for EXPANDING as well as LOADING, reading the persisted status rather than
         * the instance field.
         */
        static boolean isLoading(ContextWrapper wrapper)
            {
                PlaylistStatus status;
                
                status = getStatus(wrapper);
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
            }
        
        static boolean isExpanding(ContextWrapper wrapper)
            {
                return getStatus(wrapper) == PlaylistStatus.EXPANDING;
            }
        
        /**
         * Reports true for EXPANDING as well as SAVING.
         */
        static boolean isSaving(ContextWrapper wrapper)
            {
                PlaylistStatus status;
                
                status = getStatus(wrapper);
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
            }
        
        /**
         * Reads the status that setStatus persisted, so it reflects the last step taken even after
         * the service instance is gone. An absent key gives UNKNOWN; a stored name that is not a
         * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
         */
        static PlaylistStatus getStatus(ContextWrapper wrapper)
            {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences prefs;

                // Must name the same preference file as saveStatusPreference, or reads and writes
                // would go to different stores.
                prefs = wrapper.getSharedPreferences("com.norneNix.almunchedhamoodalkhder.Podcast28871.PlaylistManager", Context.MODE_PRIVATE);
                if (prefs != null && prefs.contains("STATUS"))
                    {
                        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                    }
                
                return status;
            }
        
        /**
         * Static, so the playlist is shared by every service instance and every caller in the
         * process.
         */
        static void setCurrentPlaylist(Playlist playlist)
            {
                currentPlaylist = playlist;
            }
        
        static Playlist getCurrentPlaylist()
            {
                return currentPlaylist;
            }
        
        /**
         * Builds an explicit LOAD intent with max age 0, which disables the staleness check, so a
         * load started this way is never reported STALE.
         */
        static Intent createLoadIntent(Context context, String filename)
            {
                Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28871_PlaylistManager.class);
                
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                
                return intent;
            }
        
        /**
         * IntentService uses this name for its worker thread.
         */
        public Podcast28871_PlaylistManager()
            {
                super("Podcast28871_PlaylistManager");
            }

        
        @Override
        public void onCreate()
            {
                super.onCreate();
                
                // used to broadcast events with status using local broadcast manager
                broadcastManager = LocalBroadcastManager.getInstance(this);
            }

        /**
         * Called on the main thread for every start request before IntentService queues the
         * intent. The CANCEL intent is still passed to super and queued, and onHandleIntent then
         * ignores it.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
            {
                String action;
                
                if (intent != null)
                    {
                        action = intent.getAction();
                        
                        if (ACTION_CANCEL.equals(action))
                            {
                                cancelled = true;
                                
                                if (loader != null)
                                    {
                                        // The loader's state is set directly here, which is how
                                        // this class cancels a load.
                                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                                    }

                                if (expander != null)
                                    {
                                        expander.cancel();
                                    }
                                
                                // stopSelf stops the service, which runs onDestroy below.
                                stopSelf();
                            }
                    }
                
                return super.onStartCommand(intent, flags, startId);
            }

        /**
         * Cancels a load that is still pending or running unless the last status is SAVING,
         * because loader then holds a save in progress. An expander still pending or running is
         * cancelled in every case.
         */
        @Override
        public void onDestroy()
            {
                if (status != PlaylistStatus.SAVING && loader != null)
                    {
                        if (loader.isRunning() || loader.isPending())
                            {
                                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                            }
                    }
                
                if (expander != null)
                    {
                        if (expander.isRunning() || expander.isPending())
                            {
                                expander.cancel();
                            }
                    }
                    
                super.onDestroy();
            }

        /**
         * The IntentService calls this method from the default worker thread with
         * the intent that started the service. When this method returns, IntentService
         * stops the service, as appropriate.
         */
        @Override
        protected void onHandleIntent(Intent intent)
            {
                String action;
                
                if (intent != null)
                    {
                        action = intent.getAction();
                        
                        if (ACTION_LOAD.equals(action))
                            {
                                // The status is persisted before the work starts, so getStatus
                                // reports LOADING for the whole load.
                                setStatus(PlaylistStatus.LOADING);
                                
                                handleActionLoad(
                                        intent.getStringExtra(EXTRA_FILENAME),
                                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
                            }
                        else if (ACTION_EXPAND.equals(action))
                            {
                                // EXPANDING makes isLoading, isExpanding and isSaving all return
                                // true while the expand runs.
                                setStatus(PlaylistStatus.EXPANDING);
                                
                                // Absent resource ids default to 0; the caller must send
                                // string-array ids, because each one is passed to getStringArray.
                                handleActionExpand(
                                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0),
                                        intent.getStringExtra(EXTRA_FILENAME),
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                            }
                        else if (ACTION_SAVE.equals(action))
                            {
                                setStatus(PlaylistStatus.SAVING);
                                
                                // SAVE writes the process-wide current playlist; the intent
                                // carries only the target filename.
                                handleActionSave(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                            }
                        else if (ACTION_CANCEL.equals(action))
                            {
                                // nothing to do.
                                // task automatically cancelled when onStartCommand fields intent with this action.
                            }
                    }
            }


        /**
         * Returns null when the load is cancelled, failed, stale or throws. A failure is
         * ERROR_LOADING; on cancel the status is left as LOADING, and the caller decides what to
         * report.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
            {
                Playlist playlist = null;
                long start, age;
                PlaylistStatus errorStatus;
                
                // Kept in the field so onStartCommand and onDestroy can cancel it from the main
                // thread.
                loader = new Playlist.PlaylistLoader();
                
                if (loader != null)
                    {
                        try
                            {
                                // The start time is taken before opening, so the age is measured
                                // from when this load began.
                                start = System.currentTimeMillis();
                                
                                // try loading playlist
                                loader.open(this, filename);
                                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                                
                                // if loading was cancelled or failed, return without a playlist
                                if (!loader.isCancelled() && !loader.isFailed())
                                    {
                                        // else check for age of playlist
                                        age = start - loader.timestamp;
                                        
                                        // if playlist is older than given max age or timestamp in playlist is invalid (age < 0), then
                                        // set status to stale and return no playlist
                                        if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                                            {
                                                // Worked example: start 10,000 and timestamp 4,000
                                                // give age 6,000, above a max age of 5,000, so
                                                // STALE; timestamp 12,000 gives age -2,000, also
                                                // STALE; a max age of 0 skips both tests and the
                                                // playlist is FRESH.
                                                setStatus(PlaylistStatus.STALE);
                                            }
                                        else
                                            {
                                                playlist = loader.getPlaylist(this);
                                                
                                                // FRESH is set before the audio service receives the
                                                // playlist, so a status read during that call
                                                // already shows FRESH.
                                                setStatus(PlaylistStatus.FRESH);
                                                
                                                // pass the loaded playlist to the audio service
                                                AudioService.onPlaylistLoaded(playlist);
                                            }
                                    }
                                
                                // Also reached when the load was cancelled or failed, in which
                                // case playlist is still null.
                                return playlist;
                            }
                        catch (IOException anyExceptionsBelow)
                            {
                                // FileNotFoundException is a subclass of IOException, so this
                                // separates a missing file (NOT_FOUND) from other read errors
                                // (ERROR_LOADING).
                                if (anyExceptionsBelow instanceof FileNotFoundException)
                                    {
                                        errorStatus = PlaylistStatus.NOT_FOUND;
                                    }
                                else
                                    {
                                        anyExceptionsBelow.printStackTrace();
                                        errorStatus = PlaylistStatus.ERROR_LOADING;
                                    }
                                
                                setStatus(errorStatus);
                            }
                    }
                
                return playlist;
            }

        
        /**
         * Keeps the field and the persisted preference in step; every status change in this class
         * goes through here.
         */
        private void setStatus(PlaylistStatus status)
            {
                this.status = status;
                saveStatusPreference("STATUS", status); 
            }

        
        private void saveStatusPreference(String key, PlaylistStatus status)
            {
                SharedPreferences prefs;
                SharedPreferences.Editor editor;
                
                prefs = getSharedPreferences("com.norneNix.almunchedhamoodalkhder.Podcast28871.PlaylistManager", MODE_PRIVATE);
                
                if (prefs != null)
                    {
                        editor = prefs.edit();
                        
                        if (editor != null)
                            {
                                editor.putString(key, status.name()); // key: STATUS
                                
                                // commit writes synchronously on the calling thread, which here is
                                // the worker thread, so the status is stored before the broadcast
                                // that follows it is sent.
                                editor.commit();
                            }
                    }
            }
        
        /**
         * Sends only the filename; receivers learn the SAVED status through getStatus.
         */
        private void broadcastSaved(String filename)
            {
                Intent intent;
                
                intent = new Intent();
                intent.setAction(Broadcast_Playlist_saved);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(intent);
            }
        
        /**
         * Sends the status field, so every caller sets the status first; filename and playlist id
         * are added only when not null.
         */
        private void broadcastError(String filename, String playlistId)
            {
                Intent intent;
                
                intent = new Intent();
                intent.setAction(Broadcast_Expand_Error);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                if (filename != null)
                    {
                        intent.putExtra(EXTRA_FILENAME, filename);
                    }
                if (playlistId != null)
                    {
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                    }
                
                broadcastManager.sendBroadcast(intent);
            }

        /**
         * Handle action Load in the provided background thread with the provided
         * parameters..
         */
        private void handleActionLoad(String filename, long maxAgeMilliSecs)
            {
                Playlist playlist;
                // these variables are only used to define the intent necessary to report status
                Intent broadcast;
                
                // if filename is not empty, try loading the playlist and broadcast the result
                if (filename != null && !"".equals(filename))
                    {
                        // Returns null on cancel, failure, staleness or an IOException; the
                        // branches below tell these cases apart.
                        playlist = loadPlaylist(filename, maxAgeMilliSecs);
                        
                        // Cancellation is tested first, so a load stopped by CANCEL or onDestroy
                        // is reported as CANCELLED_LOADING through the error broadcast, not as not
                        // loaded.
                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                            {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                            }
                        else if (playlist != null)
                            {
                                // notify the UI that playlist is loaded and ready for processing
                                if (playlist != null)
                                    {
                                        // The current playlist is replaced before the broadcast is
                                        // sent, so receivers calling getCurrentPlaylist see the
                                        // one just loaded.
                                        broadcast = new Intent();
                                        
                                        // used for matching with expected broadcasts
                                        broadcast.setAction(Broadcast_Playlist_loaded);
                                        
                                        // needed to match with appropriate selector
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        
                                        // keep track of currently loaded playlist
                                        setCurrentPlaylist(playlist);
                                        
                                        // data needed by event handlers to process broadcast
                                        broadcast.putExtra(EXTRA_FILENAME, filename);
                                        
                                        // extra data needed by event handler
                                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        
                                        // and send it
                                        broadcastManager.sendBroadcast(broadcast);
                                    }
                            }
                        else
                            {
                                // broadcast that the playlist was not loaded
                                // define intent with appropriate action and category and send it
                                broadcast = new Intent();
                                // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                                // when the loader itself reported cancellation.
                                broadcast.setAction(Broadcast_Playlist_not_loaded);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                broadcast.putExtra(EXTRA_STATUS, status.name());
                                broadcast.putExtra(EXTRA_FILENAME, filename);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                    }
                // notify client of failure
                else
                    {
                        // A null or empty filename skips loading entirely and is reported as
                        // ERROR_LOADING with no filename extra.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                   
            }

        /**
         * Handle action Expand in the provided background thread with the provided
         * parameters.
         */
        private void handleActionExpand(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename, boolean saveAfter)
            {
                Playlist playlist = null;
                String[] files, titles, descriptions, trackTypes;
                Playlist _currentPlaylist;
                String playlistId = null;
                boolean save = false;
                Resources res;
                
                // Read once into a local, so the whole expand works on the same playlist even if
                // the static one is replaced meanwhile.
                _currentPlaylist = getCurrentPlaylist();
                
                if (_currentPlaylist != null)
                    {
                        // The id is kept for the error broadcasts below. A null filename passes
                        // the save test that follows, and savePlaylist then rejects it as
                        // ERROR_SAVING.
                        playlistId = _currentPlaylist.id;
                        
                        // saving after expanding needs a non-empty filename
                        save = !"".equals(filename) && saveAfter;
                        
                        // A CANCEL that arrived before this intent was handled stops the expand
                        // before any resources are read.
                        if (cancelled)
                            {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, _currentPlaylist.id);
                                return;
                            }
                        else if (_currentPlaylist != null && (res = getResources()) != null)
                            {
                                // The expander starts from the current playlist's id and title and
                                // is published in the field, so CANCEL can reach it while tracks
                                // are added.
                                expander = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.title);
                                
                                if (expander != null)
                                    {
                                        // Each id must name a string-array resource.
                                        files = res.getStringArray(filesResId);
                                        titles = res.getStringArray(titlesResId);
                                        descriptions = res.getStringArray(descriptionsResId);
                                        trackTypes = res.getStringArray(trackTypesResId);

                                        // before expanding, transfer state from the current playlist to the expander
                                        expander.lastMediaId = _currentPlaylist.lastMediaId;
                                        expander.lastMediaState = _currentPlaylist.lastMediaState;
                                        expander.lastMediaPosition = _currentPlaylist.lastMediaPosition;
                                        expander.autoState = _currentPlaylist.autoState;

                                        // build() gives the expanded playlist; a null result leads
                                        // to ERROR_EXPANDING below.
                                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                            }
                    }
                else
                    {
                        // With no current playlist there is nothing to expand, so the error is
                        // sent with neither filename nor id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                
                // Cancellation is checked before the result is used, so a playlist built after a
                // cancel is neither made current nor saved.
                if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                else if (playlist != null)
                    {
                        // EXPANDED is set before any save; savePlaylist then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the expanded playlist; it becomes current only
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                
                                // used for matching with expected broadcasts
                                broadcast.setAction(Podcast28871_PlaylistManager.Broadcast_Playlist_expanded);
                                
                                // needed to match with appropriate selector
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Replaced before the broadcast, so receivers read the expanded
                                // playlist.
                                setCurrentPlaylist(playlist);
                                
                                // extra data needed by event handler
                                broadcast.putExtra(Podcast28871_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                
                                // and send it
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        
                        if (save)
                            {
                                // Saving runs after the expanded broadcast, so receivers get
                                // EXPANDED first and a saved or error broadcast afterwards.
                                savePlaylist(playlist, filename);
                            }
                    }
                else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
            }

        /**
         * Handle action Save in the provided background thread with the provided
         * parameters.
         */
        private void handleActionSave(Playlist playlist, String filename)
            {
                // Takes the playlist from the caller; savePlaylist rejects a null one.
                savePlaylist(playlist, filename);
            }
        
        /**
         * Used by both SAVE and EXPAND: it checks its inputs, then writes through a loader built
         * around the playlist.
         */
        private void savePlaylist(Playlist playlist, String filename)
            {
                // A missing playlist, such as a SAVE sent before any LOAD, or a null or empty
                // filename is reported as ERROR_SAVING and nothing is written.
                if (playlist == null || filename == null || "".equals(filename))
                    {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                    }
                else
                    {
                        // SAVING is set before the loader field is replaced, so onDestroy does not
                        // cancel this save.
                        setStatus(PlaylistStatus.SAVING);
                        
                        loader = new Playlist.PlaylistLoader(playlist);
                        
                        if (loader != null)
                            {
                                try
                                    {
                                        // write playlist to file
                                        loader.save(this, filename);

                                        // SAVED is persisted before the saved broadcast goes out,
                                        // so receivers reading getStatus see it.
                                        setStatus(PlaylistStatus.SAVED);
                                        broadcastSaved(filename);
                                    }
                                catch (IOException e)
                                    {
                                        e.printStackTrace();
                                        
                                        setStatus(PlaylistStatus.ERROR_SAVING);
                                        broadcastError(filename, null);
                                    }
                            }
                    }
            }
        
    }
