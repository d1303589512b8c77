package com.norneNix.almunchedhamoodalkhder;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save intents one at a time on its worker thread. Status
 * is also kept in shared preferences so the static queries below can read it from other
 * components, and the current playlist is a static field shared by every instance and caller.
 */
public class Podcast14434_PlaylistManager extends IntentService {
	/**
	 * An action for an intent filter that defines an intent used to load a playlist.
	 */
	public static final String ACTION_LOAD =
		"com.norneNix.almunchedhamoodalkhder.Podcast14434.PlaylistManager.action.LOAD";

	/**
	 * An action for an intent filter that defines an intent used to expand a local playlist against
	 * a collection of downloadable files.
	 */
	public static final String ACTION_EXPAND =
		"com.norneNix.almunchedhamoodalkhder.Podcast14434.PlaylistManager.action.EXPAND";

	/**
	 * An action for an intent filter that defines an intent used to save the current playlist to a
	 * file.
	 */
	public static final String ACTION_SAVE =
		"com.norneNix.almunchedhamoodalkhder.Podcast14434.PlaylistManager.action.SAVE";

	/**
	 * An action for an intent filter that defines an intent used to cancel the current load,
	 * expand, or save if one is in progress.
	 */
	public static final String ACTION_CANCEL =
		"com.norneNix.almunchedhamoodalkhder.Podcast14434.PlaylistManager.action.CANCEL";

	/** Intent extras key for the name of a file containing a serialized playlist. */
	public static final String EXTRA_FILENAME =
		"com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME";

	/** Intent extras key for the id of a resource containing audio files. */
	public static final String EXTRA_FILES_RES_ID =
		"com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID";

	/** Intent extras key for the id of a resource containing audio track titles. */
	public static final String EXTRA_TITLES_RES_ID =
		"com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID";

	/** Intent extras key for the id of a resource containing audio track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Intent extras key for the id of a resource containing audio track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extras key for a flag indicating whether the playlist should be saved after
	 * expansion.  False if missing.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Intent extras key for the maximum age of a playlist in milliseconds or 0 for no limit. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Default maximum age of a playlist in milliseconds, equal to one day. */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

	/** Intent extras key for the status of the play list. */
	public static final String EXTRA_STATUS =
		"com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS";

	/** Intent extras key for the unique id of a playlist. */
	public static final String EXTRA_PLAYLIST_ID =
		"com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast action for an intent filter that defines an intent indicating that the last playlist
	 * load was successful.  The most recent playlist is retrieved via
	 * Podcast14434_PlaylistManager.getCurrentPlaylist.  The values for EXTRA_FILENAME will contain
	 * the file name used for loading, saving and expanding.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.norneNix.almunchedhamoodalkhder.Podcast14434.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action for an intent filter that defines an intent indicating that the last playlist
	 * save was successful.  The values for EXTRA_FILENAME will contain the file name used for
	 * loading, saving and expanding.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.norneNix.almunchedhamoodalkhder.Podcast14434.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action for an intent filter that defines an intent indicating that the last
	 * playlist expand was successful.  The most recent playlist is retrieved via
	 * Podcast14434_PlaylistManager.getCurrentPlaylist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.norneNix.almunchedhamoodalkhder.Podcast14434.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action for an intent filter that defines an intent indicating that the last playlist
	 * load was not successful.  The values for EXTRA_STATUS and EXTRA_FILENAME contain the status
	 * and the file name used for loading.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.norneNix.almunchedhamoodalkhder.Podcast14434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action for an intent filter that defines an intent indicating an error. */
	public static final String BROADCAST_ERROR =
		"com.norneNix.almunchedhamoodalkhder.Podcast14434.PlaylistManager.broadcast.ERROR";

	/** Name of the preference container for this class. */
	public static final String PREFERENCES =
		"com.norneNix.almunchedhamoodalkhder.Podcast14434.PlaylistManager";

	/** Preference key under which the current status is stored. */
	private static final String PREFERENCE_STATUS = "STATUS";


	/** Local broadcaster used to dispatch various status values. */
	private LocalBroadcastManager broadcastManager;

	/** The current play list. */
	private static Playlist currentPlaylist;

	/** Playlist file I/O. */
	private volatile Playlist.PlaylistLoader playlistFile;

	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** Flag indicating that an operation should be cancelled as soon as possible. */
	private volatile boolean cancelled;

	/** Current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Creates a new instance using super()'s IntentService(String).
	 * <p/>
	 * Called when instantiated by the OS.
	 */
	public Podcast14434_PlaylistManager() {
		// The name passed to IntentService becomes the name of its worker thread.
		super(Podcast14434_PlaylistManager.class.getSimpleName());
	}


	/**
	 * Creates an Intent which can be used to load a playlist file and start an IntentService.
	 *
	 * @param whence               Context.
	 * @param filenameToLoad       String value for EXTRA_FILENAME--name of file to load.  File must exist,
	 *                             however no modification date check is performed beyond that.
	 * @return                     Intent for sending to startService().
	 */
	static Intent createLoadIntent(Context whence, String filenameToLoad) {
// Create an intent for an IntentService:
		final Intent i = new Intent(ACTION_LOAD, null, whence, Podcast14434_PlaylistManager.class);
		// The explicit 0 matters: without it handleLoad falls back to DEFAULT_MAX_AGE_MILLISECS,
		// one day.
		i.putExtra(EXTRA_FILENAME, filenameToLoad);
// No maximum age, so the file is never considered stale:
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}


	/**
	 * Reads a playlist from a file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
// Create a new file reader:
		playlistFile = new Playlist.PlaylistLoader();
		// Stays null on cancel, failure, staleness, a missing file or an I/O error; the status
		// tells which.
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// Time is read before opening, so the age is measured from when the load began.
				final long curTime = System.currentTimeMillis();
// Open the file; failures are reported as exceptions:
				playlistFile.open(this, filename);
				if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancel returns without changing the status, so it stays LOADING unless
				// handleLoad then finds the cancel.
				if (playlistFile.isCancelled() || playlistFile.isFailed())
					return null;
// Playlist is considered stale if not loaded now, and file has not been modified within
// maximum number of milliseconds ago:
				final long playlistAge = curTime - playlistFile.timestamp;
				// Example: with a limit of 86,400,000 ms (one day), a file modified 90,000,000 ms
				// before curTime is stale. A negative age, meaning a modification time in the
				// future, is stale too. A limit of 0 or less skips the check.
				if ((maxAgeMillisecs > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					// playlist is still null here, so a stale file is never parsed.
					return playlist;
				}
				playlist = playlistFile.getPlaylist(this);
// Mark the playlist as fresh:
				setStatus(PlaylistStatus.FRESH);
// Hand the playlist to the AudioService:
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Returns the status of the play list manager by reading the shared preferences.
	 * @param whence               Context.
	 * @return                     Current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper whence) {
		// Returned when there is no preferences container or no stored status.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
// Read the currently saved value for a status, return the default unknown if unknown:
		final SharedPreferences prefs = whence.getSharedPreferences(Podcast14434_PlaylistManager.PREFERENCES,
			Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string no longer names a
		// PlaylistStatus constant.
		if ((prefs != null) && (prefs.contains(PREFERENCE_STATUS))) {
// Get the stored status string:
			final String temp = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
// Parse the string into an enum:
			retVal = PlaylistStatus.valueOf(temp);
		}
		return retVal;
	}


	/** Returns PREFERENCES followed by a dot. */
	public static String getPackagePrefix() {
		// For example, PREFERENCES plus "."; interning makes every call return the same String
		// instance.
		return (Podcast14434_PlaylistManager.PREFERENCES + ".").intern();
	}


	/**
	 * Store the passed playlist in the static variable, currentPlaylist.
	 *
	 * @param playlist instance to store as the current one.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it outlives a single service instance; no locking is done here.
		Podcast14434_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Writes a playlist to a file.
	 */
	@SuppressLint ("CommitPrefEdits")
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast; a
		// null filename is left out of it.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
// Set the status:
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and onStartCommand can reach the writer.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
// Broadcast the fact that the file was saved for any Audio or activity interested in
// updating the view or setting preferences to the current one:
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below, which is reached only when write
					// throws.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
// Some kind of error if here:
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Sets the current status and stores it in the shared preferences.
	 *
	 * @param status        New status.
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError and the not-loaded broadcast report this field, so it must be set before
		// either is sent.
		this.status = status;
		// commit() writes synchronously, so readStatus in other components sees the new value once
		// this returns.
		putStatus(PREFERENCE_STATUS, status);
	}


	/** Broadcast the fact that a file was saved. */
	private void broadcastPlaylistSaved(String filename) {
// Broadcast an intent for any interested Audio to update:
		final Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(Podcast14434_PlaylistManager.EXTRA_FILENAME, filename);
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcastManager.sendBroadcast(messageIntent);
	}


	/**
	 * Stores a status value in the shared preferences under the given key.
	 *
	 * @param name          The preference key.
	 * @param status        New status value.
	 */
	@SuppressLint ("CommitPrefEdits")
	private void putStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(name, status.name());
				ed.commit();
			}
		}
	}


	/**
	 * Broadcast a non-fatal error message intent for matching receivers.
	 * @param filename              Input or output filename or null if not applicable.
	 * @param playlistId            Unique playlist id or null if not applicable.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is now, so every caller sets the status first.
		messageIntent.putExtra(Podcast14434_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			messageIntent.putExtra(Podcast14434_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			messageIntent.putExtra(Podcast14434_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(messageIntent);
	}


	/**
	 * Returns the most recently loaded or expanded playlist.
	 *
	 * @return                      The current playlist or null if none loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Queries the current status in the shared preferences.
	 *
	 * @param whence               Context.
	 * @return                     True if expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper whence) {
		// Reads the stored preference, not the instance field, so any component with a context can
		// ask.
		return (readStatus(whence) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Queries the current status in the shared preferences.
	 *
	 * @param whence               Context.
	 * @return                     True if loading or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper whence) {
		final PlaylistStatus status = readStatus(whence);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	/**
	 * Queries the current status in the shared preferences.
	 *
	 * @param whence               Context.
	 * @return                     True if saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper whence) {
		final PlaylistStatus status = readStatus(whence);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	/**
	 * First time initialization.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
// Create the message broadcaster:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * While SAVING, the loader is not cancelled, so a write already under way can finish; the
	 * expander is cancelled in any state.
	 */
	@Override
	public void onDestroy() {
// If we're shutting down, tell any thread that's running to get out:
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;  // cancel saving or loading
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();  // cancel expanding
			}
		}
		super.onDestroy();
	}


	/**
	 * Handle an intent of specifying a filename.  We may want to expand the playlist if indicated
	 * or get rid of the expander and file if set.  Leave this method as quickly as possible.
	 *
	 * @param intent Intent with extras, action, category, and data.  The following keys are
	 *               expected:
	 *               <ul>
	 *               <li>EXTRA_FILENAME A file containing a representation of a Playlist.</li>
	 *               </ul>
	 */
	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		// Android may deliver a null intent here, for example after the service is restarted.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			handleLoad(intent);
		} else if (ACTION_EXPAND.equals(action)) {
			handleExpand(intent);
		} else if (ACTION_SAVE.equals(action)) {
			handleSave(intent);
		} else if (ACTION_CANCEL.equals(action)) {
// The cancel action is handled in onStartCommand, so it does nothing here:
		}
	}


	/**
	 * Expand the currently loaded playlist against an external collection of files.
	 * @param intent Intent with extras, action, category, and data.  The following keys are
	 *               expected:
	 *               <ul>
	 *               <li>EXTRA_FILENAME The file the expanded playlist is saved to.</li>
	 *               <li>EXTRA_FILES_RES_ID The array id for a collection of audio files
	 *               to fill in missing audio items in the playlist.</li>
	 *               <li>EXTRA_TITLES_RES_ID The array id for a collection of titles.</li>
	 *               <li>EXTRA_DESCRIPTIONS_RES_ID The array id for a collection of descriptions.</li>
	 *               <li>EXTRA_TRACK_TYPES_RES_ID The array id for a collection of track types.</li>
	 *               <li>EXTRA_SAVE_AFTER_EXPANDING True if the expanded playlist should be saved.</li>
	 *               </ul>
	 */
	private void handleExpand(Intent intent) {
		// Stored first so isExpanding and isLoadingOrExpanding report true for the whole
		// expansion.
		setStatus(PlaylistStatus.EXPANDING);
		final Playlist currPlaylist = Podcast14434_PlaylistManager.currentPlaylist;
		Playlist playlist = null;
		// Captured up front so that later error broadcasts carry the id of the playlist being
		// expanded.
		final String playlistId;
		if (currPlaylist != null) {
			playlistId = currPlaylist.id;
// Read extras from the launching intent:
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null one does not, but savePlaylist then ends
			// in ERROR_SAVING.
			final boolean saveAfterExpanding = (("".equals(filename)) ? false :
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			// Set only by onStartCommand; checked once here, before expansion starts.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylist.id);
				return;
			} else if (currPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
// Create a new reader instance:
					playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id,
						currPlaylist.title);
					if (playlistExpander != null) {
						final String[] fileArray = res.getStringArray(filesResId);
						final String[] titleArray = res.getStringArray(titlesResId);
						final String[] summaryArray = res.getStringArray(descriptionsResId);
						final String[] trackTypeArray = res.getStringArray(trackTypesResId);
// Copy the remaining values of the current playlist that the constructor does not take:
						playlistExpander.description = currPlaylist.description;
						playlistExpander.imageUrl = currPlaylist.imageUrl;
						playlistExpander.link = currPlaylist.link;
						playlistExpander.language = currPlaylist.language;
						playlist = playlistExpander.addTracks(fileArray, titleArray, summaryArray, trackTypeArray)
							.build();
					}
				}
			}
			// A cancel during expansion discards the result, even when expand returned a playlist.
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
// Hand the playlist to the AudioService:
				AudioService.onPlaylistExpanded(playlist);
// Broadcast the fact that the file was expanded for any Audio or activity interested
// in updating the view or setting preferences to the current one:
				if (playlist != null) {
// Broadcast an intent for any interested Audio to update:
					final Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist get
					// the expanded playlist.
					Podcast14434_PlaylistManager.currentPlaylist = playlist;
					messageIntent.putExtra(Podcast14434_PlaylistManager.EXTRA_PLAYLIST_ID,
						playlist.id);
					broadcastManager.sendBroadcast(messageIntent);
				}
				// Runs after the expanded broadcast; if saving fails, ERROR_SAVING overwrites
				// EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else {
			// No playlist has been loaded, so there is no id to report.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}


	/**
	 * Load a playlist from a file.
	 *
	 * @param intent                The incoming intent.
	 */
	private void handleLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final long maxAgeMillisecs =
			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Podcast14434_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
		if ((filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		} else {
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel outranks a successful load: the playlist is dropped and currentPlaylist
			// keeps its old value, although loadPlaylist has already passed it to AudioService.
			if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) ||
				((playlistExpander != null) && (playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
// Broadcast a message that the playlist has been loaded and is available by retrieving it
// here, but can be expanded before being used by the UI:
				if (playlist != null) {
// Broadcast an intent for any interested Audio to update:
					final Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers can fetch the new playlist at once.
					Podcast14434_PlaylistManager.currentPlaylist = playlist;
					messageIntent.putExtra(Podcast14434_PlaylistManager.EXTRA_FILENAME, filename);
					messageIntent.putExtra(Podcast14434_PlaylistManager.EXTRA_PLAYLIST_ID,
						playlist.id);
					broadcastManager.sendBroadcast(messageIntent);
				}
			} else {
// Broadcast a message that the playlist was not loaded:
				final Intent messageIntent = new Intent();
				// EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING if the loader was cancelled.
				messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(Podcast14434_PlaylistManager.EXTRA_STATUS, status.name());
				messageIntent.putExtra(Podcast14434_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(messageIntent);
			}
		}
	}


	/**
	 * Save the current playlist to a file.
	 *
	 * @param intent Intent with extras, action, category, and data.  The following keys are
	 *               expected:
	 *               <ul>
	 *               <li>EXTRA_FILENAME The file the current Playlist is saved to.</li>
	 *               </ul>
	 */
	private void handleSave(Intent intent) {
		// Stored before the null and empty checks in savePlaylist, so isSavingOrExpanding is true
		// from the start.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(Podcast14434_PlaylistManager.currentPlaylist,
			intent.getStringExtra(Podcast14434_PlaylistManager.EXTRA_FILENAME));
	}


	/**
	 * Handles cancel requests as soon as they arrive, before queued intents are processed by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
		// while the worker is still busy with an earlier intent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
// Flip the flag, tell any readers or writers to cancel, and stop this service.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
