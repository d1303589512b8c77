/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a saved file through a
 * PlaylistLoader and, if it is fresh enough, makes it the shared static current playlist. An
 * expand builds a new playlist from that current one plus tracks taken from string-array
 * resources, and may then save it; a save writes the current playlist to a file. Every step goes
 * through setStatus, which also persists the status in shared preferences so the static is*
 * helpers can query it from other components. Cancel requests act in onStartCommand on the main
 * thread, through volatile fields that the worker checks.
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

public class Podcast14436_PlaylistManager extends IntentService
{
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name so
	 * receivers can tell failures apart.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save, and kept in a field so that onStartCommand and onDestroy,
	 * which run on the main thread, can mark a running load or save cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance: set after a successful load or expand, and
	 * read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.norneNix.almunchedhamoodalkhder.Podcast14436.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.norneNix.almunchedhamoodalkhder.Podcast14436.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public Podcast14436_PlaylistManager()
	{
		super("Podcast14436_PlaylistManager");
	}
	
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy()
	{
		// While status is SAVING the store is left untouched so a save under way is not marked
		// cancelled; otherwise a load or save still in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistStore != null) &&
				(playlistStore.isLoading() || playlistStore.isSaving()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
				playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		Playlist playlist;

		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent passes
				// 0, which turns the age check in loadPlaylist off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				// A null name is left out of the error broadcast, while an empty name is included
				// as an empty string.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				

				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked only after loading returns, so a request cancelled mid-load reports
				// CANCELLED_LOADING and leaves currentPlaylist unchanged even if a playlist came
				// back.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}						
			}
			else if (ACTION_EXPAND.equals(action))
			{
				int files_res_id, titles_res_id, descriptions_res_id, types_res_id;
				String filename;
				Resources resources;
				String [] files, titles, descriptions, types;
				boolean save_after_expanding;

				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist;
				// without one the request ends at ERROR_EXPANDING with no filename or id.
				Playlist sourcePlaylist = getCurrentPlaylist();
				String playlistId = null;

				if (sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					save_after_expanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
	
					// A cancelled request ends here without reaching the checks below
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						if ((resources = getResources()) != null)
						{
							// Stored in the field before tracks are added, so a cancel that
							// arrives during addTracks or build can reach this expander.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null)
							{
								files = resources.getStringArray(files_res_id);
								titles = resources.getStringArray(titles_res_id);
								descriptions = resources.getStringArray(descriptions_res_id);
								types = resources.getStringArray(types_res_id);
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.link = sourcePlaylist.link;
								playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
	
					// A cancel during building is seen only after build returns, and the built
					// playlist is then discarded.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the broadcast and
						// before any save.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (save_after_expanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Setting SAVING first stops onDestroy from cancelling the store; with no current
				// playlist savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// There is no action to run
			}
		}
	}

	/**
	 * Runs on the main thread for every start before the intent is queued, so a cancel takes
	 * effect while the worker is busy; the cancel intent itself is still queued and does nothing
	 * in onHandleIntent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. STALE,
	 * NOT_FOUND and ERROR_LOADING (also for a failed open) are recorded in status; a cancelled
	 * open leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		long ageMillisecs;
		long timeNow;

		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null)
		{
			try
			{
				// The clock is read before opening, so time spent reading the file does not add to
				// the age.
				timeNow = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if ((playlistStore.isCancelled()) || (playlistStore.isFailed()))
					playlist = null;
				else
				{
					ageMillisecs = timeNow - playlistStore.timestamp;
					// With a one-day maximum, a file saved an hour ago (age 3,600,000) is fresh,
					// one saved 25 hours ago (90,000,000) is STALE, and a timestamp in the future
					// gives a negative age, which is also STALE; a maximum of 0 or less accepts
					// any age.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}
	
	/**
	 * Shared by the save action and save-after-expand; each outcome sets SAVED or ERROR_SAVING and
	 * sends the matching broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) ||
			(filename == null) ||
			("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the load store, so a cancel or onDestroy during the save acts on this store.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
		
		try
		{
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so another component calling readStatus right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus _status)
	{
		status = _status;
		saveStatus(STATUS_KEY, _status);
	}

	/**
	 * Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		SharedPreferences settings;

		status = PlaylistStatus.UNKNOWN;
		settings = contextWrapper.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(STATUS_KEY)))
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void saveStatus(String status_key, PlaylistStatus _status)
	{
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		settings = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);	
		if (settings != null)
		{
			editor = settings.edit();
			if (editor != null)
			{
				editor.putString(status_key, _status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when not null, so receivers must allow for
		// either extra being absent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist _playlist)
	{
		currentPlaylist = _playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;
		
		intent = new Intent(Podcast14436_PlaylistManager.ACTION_LOAD, null, context, Podcast14436_PlaylistManager.class);
		intent.putExtra(Podcast14436_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast14436_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
