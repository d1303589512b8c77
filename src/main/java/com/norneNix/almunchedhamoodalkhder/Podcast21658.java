/*
 * Supplies the per-podcast values that Podcast14434 asks for through its overridable methods: a
 * fixed name, title and resource ids, plus calls into the static methods of
 * Podcast21658_PlaylistManager for the action prefix, the status and the current playlist. The
 * class has no fields, so the playlist it reports is whatever the manager holds.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The list screen of podcast 21658: Podcast14434's screen with this podcast's playlist manager,
 * episode screen, feed arrays, title and files.
 */
public class Podcast21658 extends Podcast14434 {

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
		// "Podcast21658_playlist.json", which is the podcast name plus "_playlist.json". Callers
		// should pass their own requestCode, such as RequestCodes.next(), so intents for different
		// tracks stay apart.
		return createPlayPendingIntent(context, playlist, trackIndex, itemTitle, requestCode,
										Podcast21658_PlaylistManager.getActionPrefix(),
										Podcast21658_PlaylistManager.createLoadIntent(context, "Podcast21658_playlist.json"));
	}

	@Override
	protected String getPodcastName() {
		return "Podcast21658";
	}

	@Override
	protected int getTitleId() {
		return R.string.Podcast21658_activity_title;
	}

	@Override
	protected int[] getTrackArrayIds() {
		// A new array on every call, in the order files, titles, descriptions, types.
		return new int[] {R.array.Podcast21658_track_files,
						  R.array.Podcast21658_track_titles,
						  R.array.Podcast21658_track_descriptions,
						  R.array.Podcast21658_track_types};
	}

	@Override
	protected Class<?> getEpisodeClass() {
		return Podcast21658_Episode.class;
	}

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Podcast21658_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix() {
		return Podcast21658_PlaylistManager.getActionPrefix();
	}

	@Override
	protected PlaylistStatus readPlaylistStatus() {
		// Passes this activity as the Context through which the manager reads the status saved in
		// its preferences.
		return Podcast21658_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getCurrentPlaylist() {
		return Podcast21658_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist) {
		Podcast21658_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
