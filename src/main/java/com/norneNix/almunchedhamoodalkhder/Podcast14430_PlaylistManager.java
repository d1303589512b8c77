/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both
 * in a field and in SharedPreferences, so static helpers such as getStatus can read it from any
 * context. The static currentPlaylist is the shared hand-off point. The loaded and expanded
 * broadcast senders assign it, and expand and save read it, so an expand or save needs a playlist
 * that was loaded or set beforehand. Cancel requests are handled in onStartCommand so that they
 * can reach a loader or expander while an earlier request is still running.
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

public class Podcast14430_PlaylistManager extends IntentService {
    /**
     * PREFIX ends with a dot so that action and broadcast names can be appended to it. getStatus
     * and saveStatus drop that final character to name the preferences file.
     */
    private final static String PREFIX = "com.norneNix.almunchedhamoodalkhder"+".Podcast14430.PlaylistManager.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extra keys are spelled out rather than built from PREFIX, and they lack its Podcast14430
     * segment, so senders and receivers must use these constants rather than PREFIX-based names.
     */
    public static final String EXTRA_FILENAME = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RESOURCE_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKTYPES_RESOURCE_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * It is static so that it outlives each service instance, which stops itself when its queue
     * empties. Package code reads it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The field mirrors the value written to preferences. The broadcast senders copy it into
     * EXTRA_STATUS, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelRequested;
    /**
     * A new loader is assigned for every load and every save. The cancel paths act on whichever
     * one is current.
     */
    private volatile Playlist.PlaylistLoader worker;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Podcast14430_PlaylistManager() {
        super("Podcast14430_PlaylistManager");
    }
    
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Share the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }
    
    static void setCurrentPlaylist(Playlist pls) {
        currentPlaylist = pls;
    }
    
    /**
     * These checks read the persisted status rather than the instance field, so code outside the
     * service can call them with any ContextWrapper, whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }//isSavingOrExpanding

    static boolean isExpanding(ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Preference name is PREFIX without its last character, e.g.
        // "com.norneNix.almunchedhamoodalkhder.Podcast14430.PlaylistManager". It must match
        // saveStatus.
        SharedPreferences prefs = context.getSharedPreferences(Podcast14430_PlaylistManager.getPrefix().substring(0, Podcast14430_PlaylistManager.getPrefix().length()-1), MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
            // The stored string is an enum name written by saveStatus. A string that does not
            // match a constant name would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }
    
    /**
     * Create an intent for playlist loading.
     * @param mContext The context.
     * @param filename The name of the file to be loaded.
     * @return Intent ready to start service.
     */
    static Intent createLoadIntent(Context mContext, String filename) {
        Intent result = null;
        result = new Intent(ACTION_LOAD, null, mContext, Podcast14430_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 is treated by loadPlaylist as never stale, so a file of any age loads.
        // Without this extra, onHandleIntent would default to 86400000 ms, which is 24 hours.
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return(result);
    }//createLoadIntent
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename!=null && !"".equals(filename)) {
                  final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                  // Cancellation is checked after the load returns and wins over its result. A
                  // playlist loaded just before the cancel gets no loaded broadcast, so
                  // currentPlaylist is not replaced by it.
                  if (cancelRequested ||
                    (worker!=null && worker.isCancelled())||
                    (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename,null);
                  }
                  else if (playlist != null) {
                      sendLoadedBroadcast(filename, playlist);
                  }
                  else {
                      // EXTRA_STATUS carries whatever status loadPlaylist left behind, for example
                      // STALE, NOT_FOUND or ERROR_LOADING.
                      sendNotLoadedBroadcast(filename);
                  }
                }
                else {
                    // error: no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename,null);
                }
            }//ACTION_LOAD
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The playlist is captured once so that the rest of this branch works on a single
                // playlist even if currentPlaylist is reassigned meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistID = sourcePlaylist.id;
                Resources res = null;
                String filename = null;
                boolean savePlaylist = false;
                String[] filenames = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypesAsString = null;

                // All four array ids are needed. The default 0 is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESOURCE_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save runs only when the flag is true and the filename is not empty. A null
                // filename passes this test, but savePlaylist then rejects it, ending in
                // ERROR_SAVING.
                savePlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This flag catches a cancel that arrived before the expander existed, so the
                // request stops without reading any resources.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                    return;
                }
                else if ((res = getResources()) != null) {
                    // The expander is stored in the field before the work starts, so
                    // onStartCommand and onDestroy can cancel it mid-run. The next lines copy
                    // type, author, description and image URL so that the expanded playlist keeps
                    // the source's metadata.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    filenames = res.getStringArray(filesResId);
                    titles = res.getStringArray(titlesResId);
                    descriptions = res.getStringArray(descriptionsResId);
                    trackTypesAsString = res.getStringArray(trackTypesResId);
                    Playlist.PlaylistExpander playlistExpander = expander;
                    playlistExpander.type = sourcePlaylist.type;
                    playlistExpander.author = sourcePlaylist.author;
                    playlistExpander.description = sourcePlaylist.description;
                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                    // A null result from build falls through to ERROR_EXPANDING below.
                    playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypesAsString).build();
                }
                // A cancel that lands during addTracks or build overrides a successful build, and
                // the built playlist is discarded.
                if (expander!=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistID);
                }
                else if (playlist != null) {
                    // The order is: status EXPANDED, AudioService notified, then the broadcast,
                    // which publishes currentPlaylist. An optional save follows, which moves the
                    // status on to SAVING and then to SAVED or ERROR_SAVING after receivers were
                    // told of the expansion.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    sendExpandedBroadcast(playlist);
                    if (savePlaylist) {
                        savePlaylist(playlist,filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistID);
                }
            }//ACTION_EXPAND
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever currentPlaylist holds. A null playlist or an empty filename
                // produces ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            }//ACTION_SAVE
            else if(ACTION_CANCEL.equals(action)) {
                // already handled by onStartCommand
            }
        }
    }//onHandleIntent
    
    @Override
    public void onCreate() {
        super.onCreate();
        // This is set up before any intent is handled, because every send method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }//onCreate

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancellation cannot be deferred to onHandleIntent because that
        // method will not be invoked until any previous request has completed
        if(intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag covers requests not yet started. The loader is stopped by setting its state
            // directly, while the expander uses its own cancel method.
            cancelRequested = true;
            if(worker!=null) {
                worker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander!=null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued by super and later reaches the empty ACTION_CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the current worker is a saver and is left alone. Only a
        // loader that is still pending or running gets marked cancelled.
        if (status != PlaylistStatus.SAVING  && worker!=null &&
                (worker.isPending() || worker.isRunning())) {
            worker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander!=null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }//onDestroy

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
      Playlist playlist = null;
      // The worker is published before open so that a cancel arriving during open can mark it.
      worker = new Playlist.PlaylistLoader();
      if(worker!=null) {
        long modTimeMillisecs = -1;
        try {
          final long currentTimeMillisecs = System.currentTimeMillis();
          worker.open(this, filename);
          // A failed open sets ERROR_LOADING, and the check below then skips parsing, so null is
          // returned.
          if (worker.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          modTimeMillisecs = worker.timestamp;
          if (!worker.isCancelled() && !worker.isFailed()) {
            // Worked example: with a max age of 86400000, now at 1,000,000,000 and a timestamp of
            // 950,000,000, the age is 50,000,000, which is within the limit, so the playlist is
            // FRESH. An age exactly equal to the max age also counts as fresh. A timestamp in the
            // future gives a negative age and counts as STALE.
            if (maxAgeMillisecs <= 0 || // never stale
              ((currentTimeMillisecs - modTimeMillisecs) >= 0 &&
                (currentTimeMillisecs - modTimeMillisecs) <= maxAgeMillisecs)) {
              playlist = worker.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService receives the playlist here, before onHandleIntent checks for
              // cancellation.
              AudioService.onPlaylistLoaded(playlist);
            } else {
              // stale
              setStatus(PlaylistStatus.STALE);
            }
          }
        } catch (FileNotFoundException e) {
          // This catch must come before the IOException catch, because FileNotFoundException is a
          // subclass and would otherwise be reported as ERROR_LOADING.
          setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      return(playlist);
    }//loadPlaylist
    
    private void savePlaylist(Playlist playlist, String filename) {
        // SAVING is set only for valid input. A null playlist, a null filename or an empty
        // filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces any previous loader in the worker field, so onStartCommand can
            // mark it cancelled, while onDestroy skips it during SAVING.
            worker = new Playlist.PlaylistLoader(playlist);
            try {
                worker.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // The return skips the error tail. Any IOException falls through to ERROR_SAVING
                // with the filename attached.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename,null);
    }//savePlaylist
    
    private void setStatus(PlaylistStatus status) {
        // The field feeds EXTRA_STATUS in the broadcasts, and the preference feeds the static
        // getStatus. Both must change together.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Podcast14430_PlaylistManager.getPrefix().substring(0,Podcast14430_PlaylistManager.getPrefix().length()-1), MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = null;
        if (prefs != null && (prefsEditor = prefs.edit())!=null) {
            prefsEditor.putString(key, status.name());
            // commit writes synchronously, unlike apply, so the new status is stored before the
            // broadcast that follows it.
            prefsEditor.commit();
        }
    }//saveStatus

    private void sendLoadedBroadcast(final String filename, final Playlist playlist) {
        if(playlist!=null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigning currentPlaylist before sending means receivers calling getCurrentPlaylist
            // see the newly loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }//sendLoadedBroadcast

    private void sendSavedBroadcast(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }//sendSavedBroadcast

    private void sendExpandedBroadcast(final Playlist playlist) {
        if(playlist!=null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes currentPlaylist before receivers are
            // told, so a later save or expand uses it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }//sendExpandedBroadcast

    private void sendNotLoadedBroadcast(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so setStatus must run before this is sent.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }//sendNotLoadedBroadcast

    private void sendErrorBroadcast(final String filename, final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the fields that are known get attached. Load and save errors pass a filename,
        // expand errors pass the source playlist id, and an expand with no source playlist passes
        // neither.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }//sendErrorBroadcast
}
