/*
 * Removes dialog 3 on the podcast and shows the unable_to_get_track_info string as a long toast.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class Podcast14435$18 implements Runnable {
	final com.norneNix.almunchedhamoodalkhder.Podcast14435 podcast;

	Podcast14435$18(com.norneNix.almunchedhamoodalkhder.Podcast14435 podcast) {
		this.podcast = podcast;
	}
 
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
