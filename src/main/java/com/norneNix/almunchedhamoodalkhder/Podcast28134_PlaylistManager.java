/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in the status field and in private shared preferences, so the static readStatus helpers let
 * other components check progress without binding to the service. The playlist most recently
 * loaded or expanded is kept in the static currentPlaylist, which EXPAND and SAVE read as their
 * input, so a successful load (or setCurrentPlaylist) must come first. CANCEL is handled early in
 * onStartCommand on the calling thread, flagging the running loader or expander and stopping the
 * service.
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

public class Podcast28134_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces and uses them on the worker thread; each load or save creates a new
	 * downloader.
	 */
	private volatile Playlist.PlaylistLoader downloader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere here, so later LOAD and EXPAND intents
	 * handled by this same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each service instance; EXPAND and SAVE read it as input, and
	 * the loaded and expanded broadcast helpers replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used as the max age when a LOAD intent
	 * carries no age extra.
	 */
	private static final long DEFAULT_DOWNLOAD_FREQ_MILLISECS = 86400000l;

	private static final String METHOD_PREFIX = "com.norneNix.almunchedhamoodalkhder.Podcast28134."
			+ "PlaylistManager.";                   

	public static final String ACTION_LOAD = METHOD_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = METHOD_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = METHOD_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = METHOD_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = METHOD_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras use a prefix without the "Podcast28134." part
	public static final String EXTRA_PREFIX = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.";

	// Extras for the LOAD command to input and output values
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	// Extras for the EXPAND command
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	// Extras for broadcasts
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static String getActionPrefix() {
		return METHOD_PREFIX;
	}

	public Podcast28134_PlaylistManager() {
		super("Podcast28134_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the parsed playlist only when the file opens, is neither cancelled nor failed, and
	 * is young enough; every other path returns null with the reason left in status (NOT_FOUND,
	 * ERROR_LOADING or STALE), which the caller sends in its not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long downloadFreqMillisecs) {
		Playlist playlist = null;
		downloader = new Playlist.PlaylistLoader();

		if (downloader != null) {
			try {
				// Sampled before open so the time spent reading the file does not add to the
				// measured age.
				long currentTime = System.currentTimeMillis();
				downloader.open(this, filename);
				if (downloader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				if ((!downloader.isCancelled())
						&& (!downloader.isFailed())) {
					// Example: with the default limit of 86400000 ms and a file stamped 30 hours
					// ago, fileAge is 108000000, over the limit, so the status is STALE. A
					// timestamp in the future gives a negative age and is also STALE; a limit of 0
					// or less skips the check.
					long fileAge = currentTime - downloader.timestamp;
					// A stale file is not returned; the caller reports it as not loaded
					if ((downloadFreqMillisecs > 0)
							&& ((fileAge < 0) || (fileAge > downloadFreqMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = downloader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the fresh playlist here, before the caller broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
	 * through a loader built around the playlist and broadcasts SAVED, or on IOException an error
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// The status must read SAVING during the write so onDestroy leaves this loader alone
			// instead of marking it cancelled.
			setStatus(PlaylistStatus.SAVING);
			downloader = new Playlist.PlaylistLoader(playlist);

			if (downloader != null) {
				try {
					downloader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up here because every broadcast helper uses it and onHandleIntent only runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((downloader != null)
					&& (downloader.isPending() || downloader.isRunning())) {
				downloader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Unlike the loader, the expander is cancelled whatever the current status is.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing age extra falls back to one day; createLoadIntent passes 0, which
				// turns the age check off.
				long downloadFreqMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_DOWNLOAD_FREQ_MILLISECS);

				Playlist playlist = null;

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, downloadFreqMillisecs);

					// Cancellation outranks a result: even a loaded playlist is reported as a
					// CANCELLED_LOADING error and is not made current. The expander check also
					// catches an expander cancelled during an earlier EXPAND on this instance.
					if ((cancelled)
							|| ((downloader != null) && (downloader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist the last load or expand stored; with none, it
				// fails at once with ERROR_EXPANDING and no playlist id.
				Playlist playlistIn = currentPlaylist;
				Playlist playlistOut = null;

				// Each resource id defaults to 0 when its extra is missing, so callers must supply
				// all four string-array ids.
				int nLoadedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int nLoadedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int nLoadedDescResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int nLoadedTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test; if saving is also requested, savePlaylist then
				// rejects it with ERROR_SAVING after the expanded broadcast has gone out.
				boolean blnSaveOut = (!"".equals(filename)) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

				String playlistId = null;

				if (playlistIn != null) {
					playlistId = playlistIn.id;
				}

				if (playlistIn == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Returns at once so the outcome checks below do not send a second
						// broadcast.
						return;
					} else {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistIn.id,
									playlistIn.title);

							if (expander != null) {
								String[] nLoadedFiles = resources
										.getStringArray(nLoadedFilesResId);
								String[] nLoadedTitles = resources
										.getStringArray(nLoadedTitlesResId);
								String[] nLoadedDesc = resources
										.getStringArray(nLoadedDescResId);
								String[] nLoadedTypes = resources
										.getStringArray(nLoadedTypesResId);
								// Copies the source playlist's metadata onto the expander so the
								// built playlist keeps it alongside the added tracks.
								expander.title = playlistIn.title;
								expander.description = playlistIn.description;
								expander.subtitle = playlistIn.subtitle;
								expander.author = playlistIn.author;
								playlistOut = expander.addTracks(
										nLoadedFiles, nLoadedTitles, nLoadedDesc,
										nLoadedTypes).build();
							}
						}
					}

					// Checked after building because onStartCommand or onDestroy may cancel the
					// expander from the main thread while addTracks runs.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistOut != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcastPlaylistExpanded makes the new playlist current before any
						// save, so a requested save writes the expanded version.
						AudioService.onPlaylistExpanded(playlistOut);
						broadcastPlaylistExpanded(playlistOut);

						if (blnSaveOut) {
							savePlaylist(playlistOut, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes currentPlaylist; savePlaylist sets SAVING again itself when its
				// inputs are valid.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here...
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (downloader != null) {
				downloader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a LOAD intent with max age 0, which makes loadPlaylist accept the file however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast28134_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * broadcastError and broadcastPlaylistNotLoaded read the status field, so this must run before
	 * them.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending so receivers calling getCurrentPlaylist get this
			// playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void saveStatus(String prefItem, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(prefItem, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper ctxWrp) {
		final PlaylistStatus status = readStatus(ctxWrp);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the saved status rather than the field, so any context can use them, and
	 * they reflect the last status written by whichever instance ran.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrp) {
		final PlaylistStatus status = readStatus(ctxWrp);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrp) {
		final PlaylistStatus status = readStatus(ctxWrp);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been saved yet; the stored text must be a PlaylistStatus
	 * name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrp) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrp.getSharedPreferences(
				"com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager",
				MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			final String strStatus = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers choose the playlist EXPAND and SAVE will use without going through a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
