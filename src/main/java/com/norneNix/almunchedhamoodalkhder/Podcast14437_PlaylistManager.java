/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which keeps the status in a field and also writes its name into private shared preferences, so
 * static helpers such as readStatus let other components check progress without a service
 * instance. The playlist from the last successful load or expand is kept in a static field, and
 * expand and save requests work on whatever is there. A cancel request is caught in onStartCommand
 * on the main thread, where it flags the running loader or expander and stops the service.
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

public class Podcast14437_PlaylistManager extends IntentService {
	/**
	 * Namespaces the actions and broadcasts; with its trailing dot trimmed, it also names the
	 * shared preferences file that readStatus and persistStatus use.
	 */
	private static final String PREFIX = "com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.";

	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * Key for the stored status name; readStatus parses it back with valueOf, so the stored text
	 * must be a PlaylistStatus constant name.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the static getters and every service instance share it; a successful load or
	 * expand sets it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy flag
	 * them as cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request; onHandleIntent checks it after loading and before and after
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
	 * any age; onHandleIntent's default applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast14437_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file opens without failing or being cancelled and is not
	 * stale; other paths leave a status (ERROR_LOADING, NOT_FOUND, STALE) and return null.
	 * Example: maxAge 3,600,000 with a file stamped two hours ago gives age 7,200,000, so the
	 * status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent reading the file is not added to the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A negative age means the timestamp lies in the future and also counts as
					// stale; a maxAge of 0 or less skips the check entirely.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);					
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = 
				PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success it sets SAVED, sends the saved broadcast and returns early; a null playlist, a
	 * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the loader field so that onDestroy and a cancel request can reach the
			// loader that is saving.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The single place status changes, which keeps the field and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
			getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right afterwards already sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These queries read the stored status rather than a service field, so they work from any
	 * context, even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Podcast14437_PlaylistManager() {
		super("Podcast14437_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so destroying the service does not
		// cut a save short; an expander is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation outranks the result: even a loaded playlist is dropped,
					// reported as CANCELLED_LOADING, and the current playlist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before the broadcast goes out, so receivers that call
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind (STALE, NOT_FOUND or
							// ERROR_LOADING), so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				
				// Expansion starts from the last loaded or expanded playlist; when there is none,
				// the request ends as ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					final String sourcePlaylistId = playlist.id;
					
					// A missing id falls back to 0, so the caller has to supply all four array
					// resource ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes here, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? 
						false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander's constructor takes only id and title, so the other
								// metadata is copied over from the source playlist.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.baseUrl = playlist.baseUrl;
								
								expandedPlaylist = 
									expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancellation spotted before expanding has already been broadcast; this
					// branch stops a second report.
					if (cancelled) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The source id is reported because no expanded playlist exists on this
						// path.
						broadcastError(null, sourcePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
						
							// AudioService is told before the broadcast is sent and before the
							// current playlist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before the broadcast, so receivers read the expanded
								// playlist through getCurrentPlaylist.
								setCurrentPlaylist(expandedPlaylist);
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// The save runs in the same request after the expanded broadcast, so
							// receivers get EXPANDED first and then a saved or error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the input is checked; savePlaylist sets it again only when
				// playlist and filename are valid.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
				
			}
			stopSelf();
		}
        
        return super.onStartCommand(intent, flags, startId);
    }
}
