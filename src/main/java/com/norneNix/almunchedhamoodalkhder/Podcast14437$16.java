/*
 * Fills the owner's track info fields for one audio item, then shows dialog 2 after removing
 * dialog 3. Title and description always come from the item; artist, album and year come from the
 * TrackInfo when one is given, and the shoutcast field is always emptied before labels are updated
 * and refreshing starts.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14437$16 implements TrackInfoCallback
{
	final Podcast14437 this$0;
	final AudioItem val$audioItem;

	Podcast14437$16(Podcast14437 podcast14437, AudioItem audioitem)
	{
		this$0 = podcast14437;
		val$audioItem = audioitem;
	}

	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$audioItem.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			// With no track info, artist, album and year become empty strings rather than null.
			this$0.trackInfoArtist = (new StringBuilder()).toString();
			this$0.trackInfoAlbum = (new StringBuilder()).toString();
			this$0.trackInfoYear = (new StringBuilder()).toString();
		}
		this$0.trackInfoShoutcast = (new StringBuilder()).toString();
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.updateTrackInfoLabels();
		this$0.showingTrackInfo = true;
		this$0.startRefreshing();
		this$0.showDialog(2);
	}
}
