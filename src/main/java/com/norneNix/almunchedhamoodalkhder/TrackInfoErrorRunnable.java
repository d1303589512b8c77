package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

/**
 * Runnable to show when track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Podcast14434 owner;
	
	TrackInfoErrorRunnable(Podcast14434 podcast) {
		this.owner = podcast;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, as on the other track info paths, before the long toast.
		this.owner.removeDialog(3);
    	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
