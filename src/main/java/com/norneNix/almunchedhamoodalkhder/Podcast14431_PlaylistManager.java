/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * PlaylistLoader and rejects it when it is too old. EXPAND builds a larger playlist from the
 * loaded one plus four string-array resources through PlaylistExpander, and SAVE writes the
 * current playlist to a file. The three actions share the static currentPlaylist, so EXPAND and
 * SAVE only have something to work on after a successful LOAD or a setCurrentPlaylist call. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, which
 * the static helpers read from other components. Results go out as local broadcasts carrying the
 * filename, playlist id or status, and CANCEL is acted on in onStartCommand on the main thread.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.norneNix.almunchedhamoodalkhder.Playlist.PlaylistExpander;
import com.norneNix.almunchedhamoodalkhder.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast14431_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix; getActionPrefix hands it out so
	 * receivers can match these broadcasts.
	 */
	private static final String PLAYLIST_MGR_ACTION_PREFIX = "com.norneNix.almunchedhamoodalkhder.Podcast14431.PlaylistManager.";
	private static final String ACTION_LOAD = PLAYLIST_MGR_ACTION_PREFIX +
        "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MGR_ACTION_PREFIX +
        "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MGR_ACTION_PREFIX +
        "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MGR_ACTION_PREFIX +
            "action.CANCEL";
    /**
     * Key under which storeStatus writes, and readStatus reads, the status name in the shared
     * preferences file.
     */
    public static final String STATUS_KEY = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MGR_ACTION_PREFIX +
        "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MGR_ACTION_PREFIX +
        "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MGR_ACTION_PREFIX +
        "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MGR_ACTION_PREFIX +
        "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PLAYLIST_MGR_ACTION_PREFIX +
        "broadcast.ERROR";
	public static final String EXTRA_PREFIX =
			"com.norneNix.almunchedhamoodalkhder.PlaylistManager.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX +
        "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX +
			"extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";
    /**
     * These four extras carry string-array resource IDs for EXPAND; a missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra." +
        "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra" +
        ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
        "extra.PLAYLIST_ID";
    /**
     * When true, EXPAND saves the expanded playlist to the file named by EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
        "extra.SAVE_AFTER_EXPANDING";

    public static String getActionPrefix()
	{
		return PLAYLIST_MGR_ACTION_PREFIX;
	}

    /**
     * Builds a LOAD intent for this service; a null or empty filename makes onHandleIntent stop at
     * once with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Podcast14431_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of zero accepts a playlist file of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Reads the last persisted status so other components can check progress without talking to
     * the service, and returns UNKNOWN when nothing has been stored yet. valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences
            ("com.norneNix.almunchedhamoodalkhder.Podcast14431.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(
                prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

	/**
	 * Set in onCreate; every result broadcast goes through it, so only receivers in this app's
	 * process get them.
	 */
	private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read by onDestroy on the main thread; it always matches the
     * value storeStatus last wrote.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by onHandleIntent during LOAD and
     * EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances and by setCurrentPlaylist and getCurrentPlaylist; LOAD and EXPAND
     * replace it, while EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist = null;

    public Podcast14431_PlaylistManager()
	{
		// The name is given to the worker thread, which handles queued intents one at a time.
		super("Podcast14431_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
    {
        // The loader is left alone while saving, because savePlaylist then uses it to write the
        // playlist. An expander that is still running or pending is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending()))
        {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent)
	{
		// the intent carries the action and, in extras, the filename and
		// the max age in milliseconds

		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
            updateStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long max_age;
			// defaults to one day
			max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
				86400000L);

			// With no usable name the error broadcast carries only the status, since
			// broadcastError skips a null filename.
			if (filename == null || "".equals(filename))
			{
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

				return;
			}

			// Blocks the worker thread until loading ends; afterwards status is FRESH on success,
			// or STALE, NOT_FOUND or ERROR_LOADING.
			Playlist playlist = loadPlaylist(filename, max_age);

            // && binds tighter than ||, so this is true when the service, the loader or the
            // expander reports cancelled. The playlist just read is then dropped and
            // currentPlaylist is not changed.
            if (cancelled || loader != null && loader.isCancelled() ||
                expander != null && expander.isCancelled())
            {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status here is whatever loadPlaylist last set: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null)
			{
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // the status tells why the playlist was not loaded
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a successful load replaces currentPlaylist, so after a failed load the
                // previous playlist stays available to EXPAND and SAVE.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
		}

		else if (ACTION_EXPAND.equals(action))
		{
            updateStatus(PlaylistStatus.EXPANDING);

            //data to expand the loaded playlist must be resource IDs
            //stored in extras of the intent

            Playlist loaded_playlist = currentPlaylist, playlist;

            // Without a playlist from an earlier LOAD or setCurrentPlaylist, expansion fails with
            // neither filename nor id in the broadcast.
            if (loaded_playlist == null)
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlist_id = loaded_playlist.id;

            // Each ID must name a string-array resource: getStringArray throws
            // Resources.NotFoundException for 0 or any other unknown ID, and nothing here catches
            // it.
            int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                descriptions_res_id = intent.getIntExtra
                (EXTRA_DESCRIPTIONS_RES_ID, 0),
                track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the first test, so save can still be true; savePlaylist then
            // rejects the null name and reports ERROR_SAVING. An empty name turns saving off.
            boolean save = !"".equals(filename) && intent.getBooleanExtra
                (EXTRA_SAVE_AFTER_EXPANDING, false);

            // A CANCEL that arrived before this point stops the expansion before any resources are
            // read.
            if (cancelled)
            {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loaded_playlist.id);
                playlist = null;
                return;
            }
			else if (loaded_playlist == null)
                playlist = null;
            else
            {
                final Resources resources = getResources();
                if (resources == null)
                    playlist = null;
                else
                {
                    //expand the playlist

                    expander = new PlaylistExpander
                        (loaded_playlist.id, loaded_playlist.title);
                    if (expander == null)
                        playlist = null;
                    else
                    {
                        String[] files = resources.getStringArray(files_res_id),
                            titles = resources.getStringArray(titles_res_id),
                            descriptions = resources.getStringArray
                                (descriptions_res_id),
                            track_types =
                                resources.getStringArray(track_types_res_id);

                        // The header fields of the loaded playlist are copied over, so the
                        // expanded playlist keeps its author, link, description and image.
                        expander.author = loaded_playlist.author;
                        expander.link =
                            loaded_playlist.link;
                        expander.description = loaded_playlist.description;
                        expander.imageUrl = loaded_playlist.imageUrl;

                        // build is called on what addTracks returns to get the new playlist.
                        // Meanwhile a CANCEL can reach the expander from the main thread.
                        playlist = expander.addTracks(files, titles, descriptions, track_types).build();

                    }
                }
            }

            // Checked after building because onStartCommand may cancel the expander mid-expansion;
            // the built playlist is then dropped and currentPlaylist keeps the unexpanded one.
            if (expander != null && expander.isCancelled())
            {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
			if (playlist != null)
			{
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    // From here currentPlaylist is the expanded playlist, so a later SAVE writes
                    // this version.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the EXPANDED broadcast, so the stored status goes from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (save)
                    savePlaylist(playlist, filename);
            }
			else
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
		}

		else if (ACTION_SAVE.equals(action))
        {
            //this intent expects the current playlist to be set already
            //rather than stored in the intent

            updateStatus(PlaylistStatus.SAVING);

            // currentPlaylist may be null here, in which case savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        else if (ACTION_CANCEL.equals(action))
        {
            // handled by onStartCommand
        }
	}

    /**
     * Each error broadcast carries the current status name so receivers can tell which step
     * failed; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The do/while(false) block lets each failure break out to the single return, so playlist
     * stays null on every path except a fresh, successful read.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        long now;
        Playlist playlist = null;

        do
        {
            loader = new PlaylistLoader();
            if (loader == null)
                break;

            try
            {
                // now is taken before opening, so the age is measured from the start of the load.
                now = System.currentTimeMillis();

                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    break;
                }

                // reject stale file

                long age = now - loader.timestamp;
                // For example, with a max age of 86400000 and a file stamped 90000000 ms ago, age
                // exceeds the limit and the result is STALE. A timestamp in the future gives a
                // negative age and is also STALE, and a max age of 0 skips the check.
                if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs))
                {
                    updateStatus(PlaylistStatus.STALE);
                    break;
                }

                // read the playlist
                playlist = loader.getPlaylist(this);
                // FRESH is recorded before AudioService hears of the playlist, and before
                // onHandleIntent's cancellation check can still discard it.
                updateStatus(PlaylistStatus.FRESH);

                // let the audio service know about the loaded playlist
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } while (false);

        return playlist;
    }

    /**
     * Shared by SAVE and by EXPAND with saving. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast, while success
     * broadcasts SAVED and returns early.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        do
        {
            if (playlist == null || filename == null || "".equals(filename))
                break;

            updateStatus(PlaylistStatus.SAVING);

            // loader is reused to hold the playlist being written; onDestroy sees status SAVING
            // and leaves it uncancelled.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        } while (false);

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step, so readStatus in other components sees each
     * change.
     */
    private void updateStatus(PlaylistStatus new_status)
    {
        status = new_status;
        storeStatus(STATUS_KEY, status);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        //might return null

        return currentPlaylist;
    }


    private void broadcastSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.norneNix.almunchedhamoodalkhder.Podcast14431.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker
                // continues.
                editor.commit();
            }
        }
    }



    /**
     * These helpers read the persisted status, so they report what the service last recorded, even
     * after it has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status;
        return (status = readStatus(contextWrapper)) ==
            PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status;
        return (status = readStatus(contextWrapper)) ==
            PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        // if cancellation request, cancel the expansion task if running
        // and exit

        if (ACTION_CANCEL.equals(action))
        {
            // Runs on the main thread before the intent is queued, so it can reach a load or
            // expansion already running on the worker thread. The CANCEL intent itself later
            // reaches onHandleIntent and does nothing there.
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, and onDestroy then cancels any loader or expander still
            // running or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
