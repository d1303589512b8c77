/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long-duration toast.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class Podcast14437$18 implements Runnable
{
	final Podcast14437 this$0;

	Podcast14437$18(Podcast14437 podcast14437)
	{
		this$0 = podcast14437;
	}

	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
