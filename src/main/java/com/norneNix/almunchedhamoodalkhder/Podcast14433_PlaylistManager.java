/*
 * Runs playlist jobs on a background worker: LOAD reads a playlist file, EXPAND builds a fuller
 * playlist from the current one plus string-array resources, and SAVE writes the current playlist
 * to a file. Each job moves through statuses via setStatus, which also persists them so static
 * helpers such as getStatus can query progress from elsewhere. Results go out as local broadcasts,
 * and a loaded or expanded playlist becomes the static current playlist before its broadcast is
 * sent. A CANCEL intent is caught in onStartCommand, flags the running job and stops the service.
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
 * PlaylistManager is an IntentService, which is an asynchronous background thread that is started by
 * an Intent and performs operations and then shuts down.
 * 
 * PlaylistManager handles loading, expanding, and saving playlists. It is instantiated by an intent 
 * for a specific action, and additional parameters are passed along with the intent as 'extras';
 * each action uses a different combination of these extras.
 * 
 * Note that the playlist which is currently being loaded, expanded, or saved is stored in the
 * static variable currentPlaylist.
 */
public class Podcast14433_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service and outlives each one; LOAD and
	 * EXPAND replace it on success, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel an in-progress load, save or
	 * expansion from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

    public Podcast14433_PlaylistManager() {
        super("Podcast14433_PlaylistManager");
    }
    
	/**
	 * Convenience method to create an Intent with the parameters for the
	 * LOAD action.
	 * @param filename The filename that contains the playlist to load.
	 * @return An intent for action LOAD.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.action.LOAD", null, context, Podcast14433_PlaylistManager.class);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only runs when the
		// limit is above 0; without this extra, onHandleIntent falls back to one day.
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing. Every path
	 * except cancel also records a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		Playlist playlist = null;
		try {
			long currentTimeMillis = System.currentTimeMillis();
			// After open, cancellation or failure can also show up in the loader's state; a
			// cancelled open returns null with no status set, leaving onHandleIntent to record
			// CANCELLED_LOADING.
			playlistLoader.open(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (!playlistLoader.isCancelled())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// With maxAgeMillis of 86400000, a file stamped two days ago gives fileAge 172800000,
			// above the limit, so STALE; a timestamp later than now gives a negative age and is
			// also stale.
			long fileAge = currentTimeMillis - playlistLoader.timestamp;
			if (maxAgeMillis > 0L && (fileAge < 0 || fileAge > maxAgeMillis)) {
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.getPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status persisted by saveStatus, so it reflects the latest job even when called
	 * from outside the service; UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * Returns a unique prefix for use in identifying intents/actions related to this app.
	 * This will ensure they do not conflict with any other apps that might have intents or
	 * actions with the same names.
	 * @return The prefix used to identify intents/actions/events related to the PlaylistManager.
	 */
	public static String getActionPrefix() {
		return "com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and lands in the ERROR_SAVING
		// branch below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException; the error broadcast carries the
		// filename, which may be null.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor. putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after setStatus sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so callers set the failure status first and then call
        // this.
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
        	intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is left alone, so destroying the service does not
    	// cancel a save under way; otherwise a loader that is loading or saving is marked
    	// cancelled.
    	if (this.status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	// A running or pending expansion is cancelled along with the service.
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String filename;
            boolean saveAfterExpanding;

            if ("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME");
            	// Defaults to one day
            	long maxAge = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
            	} else {
		        	playlist = loadPlaylist(filename, maxAge);
		        	// Broadcasts the outcome only if no cancel flag was raised; a null playlist
		        	// here still gets a PLAYLIST_NOT_LOADED broadcast carrying the status
		        	// loadPlaylist set, such as STALE or NOT_FOUND.
		        	if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
		        		broadcastPlaylistLoaded(filename, playlist);
		        	} else {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
            	}
            } else if ("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.action.EXPAND".equals(action)) {
        		String playlistId;
        		setStatus(PlaylistStatus.EXPANDING);
            	playlist = getCurrentPlaylist();
            	if (playlist != null) {
            		// Captured before playlist is replaced or cleared, so the error broadcasts
            		// below can still name the playlist being expanded.
            		playlistId = playlist.id;
            		// Each resource ID extra defaults to 0 when absent; the four IDs name parallel
            		// string arrays of files, titles, descriptions and track types.
            		int filesResId = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsResId = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME");
                	// An empty filename disables saving even if the extra asks for it; a null
                	// filename leaves the decision to the extra, and savePlaylist then rejects it
                	// with ERROR_SAVING.
                	saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	// A CANCEL that arrived before this point ends the job before any resources
                	// are read.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		playlist = null;
                		return;
                	} else if (playlist != null) {
		                Resources resources = getResources();
		                if (resources != null) {
		                	// The expander takes the current playlist's ID, title, base URL,
		                	// author, description and image URL, so the built playlist keeps that
		                	// metadata while its tracks come from the resource arrays.
		                	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                	if (playlistExpander != null) {
				            	final String[] files = resources.getStringArray(filesResId);
				            	final String[] titles = resources.getStringArray(titlesResId);
				            	final String[] descriptions = resources.getStringArray(descriptionsResId);
				            	final String[] trackTypes = resources.getStringArray(trackTypesResId);
				            	playlistExpander.baseUrl = playlist.baseUrl;
				            	playlistExpander.author = playlist.author;
				            	playlistExpander.description = playlist.description;
				            	playlistExpander.imageUrl = playlist.imageUrl;
					            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
					            	.build();
		                	} else
		                		playlist = null;
		                } else
		                	playlist = null;
                	} else
                		playlist = null;
                	// Checked after build because a CANCEL can arrive while tracks are being
                	// added; a cancelled expansion is reported even if build returned a playlist.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else if (playlist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService is notified before the broadcast, and the save, when
		            	// requested, runs only after both.
		            	AudioService.onPlaylistExpanded(playlist);
		            	broadcastPlaylistExpanded(playlist);
		            	if (saveAfterExpanding)
		            		savePlaylist(playlist, filename);
                	} else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
                	}
            	} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
            	}
            } else if ("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME"));
            } else if ("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
    	}
    	return;
    }
    
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		if (playlist != null) {
			Intent intent = new Intent();
	        intent.setAction("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Replaced before sending, so receivers calling getCurrentPlaylist see the new
	        // playlist; broadcastPlaylistLoaded does the same.
	        setCurrentPlaylist(playlist);
	        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		
		if (playlist != null) {
			Intent intent = new Intent();
	        intent.setAction("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        setCurrentPlaylist(playlist);
	        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", filename);
	        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        broadcastManager.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
	        intent.setAction("com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS", status.name());
	        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", filename);
	        broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, as onHandleIntent is busy with the running action.
		if (intent != null && "com.norneNix.almunchedhamoodalkhder.Podcast14433.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stopping leads to onDestroy, which cancels any loader or expander still busy.
			stopSelf();
		}
		// The superclass still queues this intent, including CANCEL, which onHandleIntent then
		// does nothing with.
		return super.onStartCommand(intent, flags, startId);
	}
}
