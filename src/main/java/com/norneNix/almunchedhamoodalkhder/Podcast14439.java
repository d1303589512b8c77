/*
 * Supplies the per-podcast values that Podcast14434 asks for through its overridable methods: a
 * fixed name, title and resource ids, plus calls into the static methods of
 * Podcast14439_PlaylistManager for the action prefix, the status and the playlist. The class has
 * no fields, so the playlist comes from the manager's getLoadedPlaylist and setLoadedPlaylist.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The list screen of podcast 14439: Podcast14434's screen with this podcast's playlist manager,
 * episode screen, feed arrays, title and files.
 */
public class Podcast14439 extends Podcast14434 {

	/**
	 * Starts AudioService to play that track of this podcast's playlist (see
	 * Podcast14434.createPlayPendingIntent).
	 */
	static PendingIntent createPlayPendingIntent(Context context,
												 Playlist playlist,
												 int trackIndex,
												 String itemTitle,
												 int requestCode) {
		// Adds two arguments to the caller's: the same getActionPrefix() that
		// getPlaylistManagerPrefix returns, and a load intent built anew on each call for
		// "Podcast14439_playlist.json", which is the podcast name plus "_playlist.json". Callers
		// should pass their own requestCode, such as RequestCodes.next(), so intents for different
		// tracks stay apart.
		return createPlayPendingIntent(context, playlist, trackIndex, itemTitle, requestCode,
										Podcast14439_PlaylistManager.getActionPrefix(),
										Podcast14439_PlaylistManager.createLoadIntent(context, "Podcast14439_playlist.json"));
	}

	@Override
	protected String getPodcastName() {
		return "Podcast14439";
	}

	@Override
	protected int getTitleId() {
		return R.string.Podcast14439_activity_title;
	}

	@Override
	protected int[] getTrackArrayIds() {
		// A new array on every call, in the order files, titles, descriptions, types.
		return new int[] {R.array.Podcast14439_track_files,
						  R.array.Podcast14439_track_titles,
						  R.array.Podcast14439_track_descriptions,
						  R.array.Podcast14439_track_types};
	}

	@Override
	protected Class<?> getEpisodeClass() {
		return Podcast14439_Episode.class;
	}

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Podcast14439_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix() {
		return Podcast14439_PlaylistManager.getActionPrefix();
	}

	@Override
	protected PlaylistStatus readPlaylistStatus() {
		// Passes this activity as the Context through which the manager reads the status saved in
		// its preferences.
		return Podcast14439_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getCurrentPlaylist() {
		return Podcast14439_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist) {
		Podcast14439_PlaylistManager.setLoadedPlaylist(playlist);
	}
}
