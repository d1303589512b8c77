/*
 * Removes dialog 3 and shows a long toast telling the user the track info could not be obtained.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class Podcast28135$18 implements java.lang.Runnable {
   
	final Podcast28135 podcast;
	Podcast28135$18(final Podcast28135 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
