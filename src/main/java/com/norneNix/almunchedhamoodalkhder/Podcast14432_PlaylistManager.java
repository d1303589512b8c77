/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a stored playlist and
 * checks its age, an EXPAND intent builds a larger playlist from the current one plus tracks named
 * in string-array resources, and a SAVE intent writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * isLoadingOrExpanding-style queries work without a service instance. Results go out as local
 * broadcasts, and the static currentPlaylist is replaced just before a loaded or expanded
 * broadcast is sent. A CANCEL intent is caught in onStartCommand, which flags the running loader
 * or expander straight away.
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

// Called to load, expand and save the main playlist.

public class Podcast14432_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.";

	private static final String EXTRA_BASE = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.";

	static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this app's
	 * process see them, and each carries CATEGORY_DEFAULT.
	 */
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_LOADED = ACTION_BASE
			+ "broadcast.PLAYLIST_LOADED";

	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

	// extras for ACTION_EXPAND
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "extra.TRACK_TYPES_RES_ID";

	// used to indicate each playlist status
	static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

	/**
	 * Name of the private preferences file that holds the last status under STATUS_KEY; readStatus
	 * reads it and saveStatus writes it.
	 */
	static final String MY_PREFS = "com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager";

	// Status can be both stored in the global class variable and broadcast

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Shared by every service instance and by static callers. The loaded and expanded broadcasts
	 * and setCurrentPlaylist set it, and it is the source playlist for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent; checked after a load and before an expansion begins.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager = null;

	public Podcast14432_PlaylistManager() {
		super("Podcast14432_PlaylistManager");
	}

	// Convenience method for creating the load intent.

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast14432_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// max age of 0 indicates no restriction on max age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Loads the playlist from storage.

	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		// Returns null unless the file loads and is fresh enough. A failed load is ERROR_LOADING;
		// a cancelled one returns null and leaves the status at LOADING.
		Playlist playlist = null;

		// Each call creates a new loader. Keeping it in the field lets onStartCommand and
		// onDestroy mark it cancelled while open runs.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Solely for the purpose of checking whether the file is
				// stale.
				final long now = System.currentTimeMillis();

				playlistStore.open(this, filename);
				// A failed open is recorded here and also takes the empty branch below, so the
				// method returns null.
				if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
				} else {
					boolean fresh = false;

					// Freshness rule: a non-positive limit accepts any age; otherwise the age must
					// lie between 0 and maxAgeMs. Example: maxAgeMs 86400000 and a timestamp
					// 7200000 ms before now gives an age of 7200000, so the file is fresh. A
					// timestamp after now gives a negative age, which counts as STALE.
					if (maxAgeMs <= 0) {
						fresh = true;
					} else {
						final long age = now - playlistStore.timestamp;
						if (age >= 0 && age <= maxAgeMs) {
							fresh = true;
						}
					}

					if (fresh) {
						// Only the fresh path yields a playlist, and it is handed to AudioService
						// before the caller broadcasts it.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Update the audio service with the new playlist into
						// the audio service.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// A missing file is NOT_FOUND rather than ERROR_LOADING, so receivers of the
				// not-loaded broadcast can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the enum name that
	 * saveStatus wrote.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(MY_PREFS,
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				final String status = prefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}

		return result;
	}

	public static String getActionPrefix(){
		return ACTION_BASE;
	}

	/**
	 * Lets other code install the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(  Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist( Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and reports
        // ERROR_SAVING with an error broadcast.
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError( filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader is kept in the field while status is SAVING, so onDestroy leaves this
            // write alone.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved( filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError( filename, null);
                }
            }
        }
    }

	/**
	 * Keeps the field and the preferences in step: the field feeds EXTRA_STATUS in broadcasts, and
	 * the preferences feed the static queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistExpanded( Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Updated before sending, so a receiver that calls getCurrentPlaylist already sees the
        // expanded playlist.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved( String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistLoaded( String filename,  Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // Updated before sending, as with expansion, so receivers read the loaded playlist through
      // getCurrentPlaylist.
      currentPlaylist = playlist;

      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcastManager.sendBroadcast(intent);
  }

	private void broadcastPlaylistNotLoaded( String filename) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // Tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
      // the store was cancelled.
      intent.putExtra(EXTRA_STATUS, status.name() );
      intent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
  }

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(MY_PREFS,
				MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Stores the enum name so readStatus can turn it back with valueOf.
				editor.putString(key, status.name());
				// Written synchronously so the status is stored immediately.
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename,
			 String playlistId) {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // Carries the current status, such as ERROR_SAVING or CANCELLED_LOADING, so one ERROR action
      // covers every kind of failure. The filename and playlist id are added only when they are
      // known.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
          intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
          intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
  }

	static  Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both checks read the stored status, so they reflect the last step written by any instance of
	 * this service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result path sends a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't interrupt a save in progress.
		if (status != PlaylistStatus.SAVING) {
			// Marks a running load as cancelled; the status guard above stops a write in progress
			// from being cut off.
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving()) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		// An expander that is pending or running is cancelled so that it stops with the service.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

// The intent service workhorse function.

	@Override
	protected void onHandleIntent( Intent intent) {
    if (intent != null) {
        final String action = intent.getAction();
        Playlist playlist;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the extras are read, so isLoadingOrExpanding is true while
            // the file is read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit defaults to 86400000 ms, one day; createLoadIntent
            // sends 0 instead.
            long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (filename != null && !filename.equals("")) {
                playlist = loadPlaylist(filename, maxAgeMs);

                // Any cancellation wins over a result: even a loaded playlist is reported as
                // CANCELLED_LOADING through the error broadcast.
                if (cancelled || playlistStore != null
                        && playlistStore.isCancelled() || expander != null
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError( filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded( filename,
                                playlist);
                    } else {
                        broadcastPlaylistNotLoaded( filename);
                    }
                }
            } else {
                // A missing or empty filename never reaches the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError( filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on a snapshot of currentPlaylist. Without one it ends in
            // ERROR_EXPANDING with no ids.
            final Playlist mainPlaylist = currentPlaylist;

            if (mainPlaylist != null) {
                final String mainPlaylistId = mainPlaylist.id;

                boolean saveAfterExpanding = false;

                // Resource ids of the arrays describing the tracks to be
                // added to the original playlist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                String extendedPlaylistFilename = intent
                        .getStringExtra(EXTRA_FILENAME);

                Playlist playlistExpanded = null;
                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, mainPlaylist.id);
                    return;
                } else {
                    Resources res = null;

                    if (mainPlaylist != null) {
                        res = getResources();

                        // Saving is considered only when the filename is not the empty string. A
                        // null filename with the flag set still leads to savePlaylist, which then
                        // reports ERROR_SAVING.
                        if (!"".equals(extendedPlaylistFilename)) {
                            saveAfterExpanding = intent
                                    .getBooleanExtra(
                                    		EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                        }
                    }

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                mainPlaylist.id,
                                mainPlaylist.title);

                        if (expander != null) {
                            // The four arrays are passed to addTracks together, in the order
                            // files, titles, descriptions, types.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res
                                    .getStringArray(titlesResId);
                            final String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = res
                                    .getStringArray(trackTypesResId);

                            // The expanded playlist keeps the main playlist's title, description,
                            // subtitle and category.
                            expander.title = mainPlaylist.title;
                            expander.description = mainPlaylist.description;
                            expander.subtitle = mainPlaylist.subtitle;
                            expander.category = mainPlaylist.category;

                            playlistExpanded = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // Cancellation during the build is reported as CANCELLED_EXPANDING even when build
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, mainPlaylistId);
                } else if (playlistExpanded != null) {
                    // The status, the AudioService update and the broadcast all come before the
                    // optional save, so listeners get the expanded playlist even if saving then
                    // fails.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Update the audio service with the new playlist into the
                    // audio service.
                    AudioService.onPlaylistExpanded(playlistExpanded);

                    broadcastPlaylistExpanded( playlistExpanded);

                    if (saveAfterExpanding) {
                        savePlaylist( playlistExpanded,
                                extendedPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, mainPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError( null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist as it is now; savePlaylist sets SAVING again and handles a
            // null playlist or filename.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
}

// Service start command - can be sent to cancel processing

	@Override
	public int onStartCommand( Intent intent, int flags, int startId) {
    // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
    // processes queued intents one at a time, so a CANCEL can reach work already in progress.
    if (intent != null) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Stop any current processing.
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Remove the service.
            stopSelf();
        }
    }

    // Every intent, CANCEL included, is still passed on and so also queued for onHandleIntent,
    // where CANCEL does nothing.
    return super.onStartCommand(intent, flags, startId);
}

	/**
	 * SAVE is dispatched in onHandleIntent and answered with ACTION_PLAYLIST_SAVED or
	 * ACTION_ERROR.
	 */
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	static final String ACTION_PLAYLIST_SAVED = ACTION_BASE
			+ "broadcast.PLAYLIST_SAVED";
}
