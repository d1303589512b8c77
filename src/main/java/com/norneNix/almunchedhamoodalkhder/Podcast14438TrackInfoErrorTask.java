/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the podcast.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class Podcast14438TrackInfoErrorTask implements Runnable {
	final Podcast14438 podcast;

    Podcast14438TrackInfoErrorTask(Podcast14438 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
