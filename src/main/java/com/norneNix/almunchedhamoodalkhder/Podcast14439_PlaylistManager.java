/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time, choosing
 * load, expand or save by the intent's action string and reporting each outcome as a local
 * broadcast. Every status change is written both to a volatile field and to a SharedPreferences
 * file, so the static readStatus helpers can report progress from any context without a service
 * instance. The current playlist sits in a static field that a load or expand fills, and that
 * expand and save then read, so expand and save need an earlier load or setLoadedPlaylist call. A
 * cancel intent is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander, and the worker checks those flags once loading or expanding returns.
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

public class Podcast14439_PlaylistManager extends IntentService {
   public static final String ACTION_PREFIX = "com.norneNix.almunchedhamoodalkhder.Podcast14439." + "PlaylistManager" + '.';
   public static final String ACTION_LOAD = ACTION_PREFIX + "action" + '.' + "LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action" + '.' + "EXPAND";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action" + '.' + "SAVE";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action" + '.' + "CANCEL";
   public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast" + '.' + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast" + '.' + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast" + '.' + "PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast" + '.' + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast" + '.' + "ERROR";
   public static final String EXTRA_PREFIX = "com.norneNix.almunchedhamoodalkhder." + "PlaylistManager" + '.' + "extra" + '.';
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   /**
    * Name of the preferences file holding the persisted status. readStatus opens it from any
    * ContextWrapper, so callers do not need a service instance.
    */
   static final String PREFERENCES = "com.norneNix.almunchedhamoodalkhder.Podcast14439." + "PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   /**
    * Static, so it outlives each service instance and is shared with getLoadedPlaylist and
    * setLoadedPlaylist callers. A successful load or expand replaces it.
    */
   private static Playlist loadedPlaylist = null;
   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set on the main thread by onStartCommand and read by the worker. It is never reset, so it
    * lasts for the life of this instance.
    */
   private volatile boolean cancelled = false;
   /**
    * Holds whichever loader is current, for a load or for a save, so that cancel and onDestroy can
    * reach it.
    */
   private volatile Playlist.PlaylistLoader playlistLoader = null;
   private volatile Playlist.PlaylistExpander playlistExpander = null;

   /**
    * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs maxAgeMS
    * > 0. Without this extra, onHandleIntent falls back to 86400000 ms (24 hours).
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Podcast14439_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * Returns null when the file is stale, missing or unreadable, with the status set to STALE,
    * NOT_FOUND or ERROR_LOADING (also when the loader reports failure). If the loader reports
    * cancelled, it returns null without changing the status.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMS) {
      Playlist playlist = null;
      this.playlistLoader = new Playlist.PlaylistLoader();
      if (this.playlistLoader != null) {
         try {
            // The time is taken before open, so time spent opening the file does not count toward
            // its age.
            long now = System.currentTimeMillis();
            this.playlistLoader.open(this, fileName);
            if (this.playlistLoader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
               long ageMS = now - this.playlistLoader.timestamp;
               // Example: maxAgeMS 86400000 and a timestamp 25 hours old give ageMS 90000000,
               // which is more than the limit, so the status is STALE. A negative age, meaning a
               // timestamp in the future, also counts as stale.
               if (maxAgeMS > 0L && (ageMS < 0L || ageMS > maxAgeMS)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.playlistLoader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told before onHandleIntent sends the LOADED broadcast.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Needs a non-null playlist and a non-empty file name. Otherwise it reports ERROR_SAVING
    * through an error broadcast that carries no playlist id. Success ends in SAVED and a SAVED
    * broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // Replaces the current loader with one that wraps the playlist, so a cancel during the save
      // targets this save.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
         return;
      }

      try {
         this.playlistLoader.save(this, fileName);
         this.setStatus(PlaylistStatus.SAVED);
         this.broadcastPlaylistSaved(fileName);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }

   }

   /**
    * Gives UNKNOWN when nothing has been stored yet. Enum.valueOf throws IllegalArgumentException
    * if the stored text is not a PlaylistStatus constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS)) {
         String valueName = prefs.getString(PREF_STATUS, status.name());
         status = PlaylistStatus.valueOf(valueName);
      }

      return status;
   }

   /**
    * Every status change goes through here, so the field and the persisted copy stay in step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.writeStatusPref(PREF_STATUS, status);
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   private void writeStatusPref(String prefName, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString(prefName, value.name());
            // commit writes synchronously on this worker thread, so a readStatus call that starts
            // after it returns sees the new value.
            edit.commit();
         }
      }

   }

   /**
    * The STATUS extra comes from the current field, so each caller sets the status first. The file
    * name and playlist id extras are added only when they are non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      if (fileName != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
      }

      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
      this.broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * These helpers read the persisted status, not the field, so they work from any context.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * The string names the worker thread. The status stays UNKNOWN until the first intent is
    * handled.
    */
   public Podcast14439_PlaylistManager() {
      super("Podcast14439_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   public void onCreate() {
      super.onCreate();
      // The broadcast helpers use broadcastManager, and the framework runs onCreate before any
      // intent reaches onHandleIntent.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy() {
      // A loader is marked cancelled only while it is loading or saving and the status is not
      // SAVING, so a save in progress is left to finish. An expander is cancelled if it is pending
      // or running.
      if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         String fileName;
         if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the file name is checked, so isLoadingOrExpanding is true
            // from the start of the request.
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(fileName, maxAgeMS);
            // Any one of the three cancel flags discards the result, even a successful load, and
            // reports CANCELLED_LOADING.
            if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            if (playlist != null) {
               Intent broadcastIntent = new Intent();
               if (playlist != null) {
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory("android.intent.category.DEFAULT");
                  // The static playlist is replaced before the broadcast, so receivers that call
                  // getLoadedPlaylist get this playlist.
                  loadedPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  this.broadcastManager.sendBroadcast(broadcastIntent);
               }
            } else {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory("android.intent.category.DEFAULT");
               // Carries the status that loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING), so
               // receivers can tell why nothing was loaded.
               broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
               broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
               this.broadcastManager.sendBroadcast(broadcastIntent);
            }
         } else {
            Intent broadcastIntent;
            if (ACTION_EXPAND.equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Works on the playlist from an earlier load or setLoadedPlaylist. If there is
               // none, the request ends at the ERROR_EXPANDING branch further down, with no file
               // name or id.
               Playlist unexpandedPlaylist = loadedPlaylist;
               if (unexpandedPlaylist != null) {
                  String unexpandedPlaylistId = unexpandedPlaylist.id;
                  // Each id should name a string-array resource. The four arrays are passed
                  // together to addTracks.
                  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  fileName = intent.getStringExtra(EXTRA_FILENAME);
                  // Only an empty name blocks saving. A missing name gives null, which passes this
                  // test, and savePlaylist then rejects it with ERROR_SAVING.
                  boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                  Playlist expandedPlaylist = null;
                  if (this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, unexpandedPlaylist.id);
                     return;
                  } else if (unexpandedPlaylist != null) {
                     Resources res = this.getResources();
                     if (res != null) {
                        // The expander starts from the old playlist's id and title. Description,
                        // publisher, author and link are copied next, and then build combines them
                        // with the tracks from the four resource arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (this.playlistExpander != null) {
                           String[] files = res.getStringArray(filesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descriptionsResId);
                           String[] trackTypeNames = res.getStringArray(trackTypesResId);
                           this.playlistExpander.description = unexpandedPlaylist.description;
                           this.playlistExpander.publisher = unexpandedPlaylist.publisher;
                           this.playlistExpander.author = unexpandedPlaylist.author;
                           this.playlistExpander.link = unexpandedPlaylist.link;
                           expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypeNames).build();
                        }
                     }
                  }

                  // Cancellation is checked only after build returns, so a cancelled expansion is
                  // dropped even if it produced a playlist.
                  if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, unexpandedPlaylistId);
                     return;
                  }

                  if (expandedPlaylist != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // AudioService is told first. Then the static playlist is replaced and the
                     // broadcast, which carries only the id, goes out.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                     }

                     // The save runs on the same worker thread after the EXPANDED broadcast,
                     // moving the status EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                     if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, fileName);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, unexpandedPlaylistId);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else {
               if (ACTION_SAVE.equals(action)) {
                  // Saves whatever the static field holds now, which may come from a load, an
                  // expand or setLoadedPlaylist.
                  this.setStatus(PlaylistStatus.SAVING);
                  Playlist playlist = loadedPlaylist;
                  fileName = intent.getStringExtra(EXTRA_FILENAME);
                  this.savePlaylist(playlist, fileName);
                  return;
               }

               if (ACTION_CANCEL.equals(action)) {
                  // Cancellation is handled in onStartCommand.
               }
            }
         }

      }
   }

   /**
    * Runs on the main thread as soon as the intent arrives, so a cancel reaches a running load or
    * expand instead of waiting in the queue behind it. super still queues the intent, and
    * onHandleIntent does nothing for it. Because the cancelled flag stays set, a load or expand
    * still queued on this instance ends as cancelled.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
               this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            // Asks the framework to stop the service, which leads to onDestroy and its cleanup of
            // the loader and expander.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
