/*
 * Dialog callback for fetched track info: it closes dialog 3, clears the current task and pending
 * item, fills the podcast's track-info fields from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev455392.app1050208;

final class Podcast39393TrackInfoCallback implements com.mivorio.dev455392.app1050208.DialogCallback
{
	final Podcast39393 podcast;
	final AudioItem item;

	Podcast39393TrackInfoCallback(Podcast39393 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so values from an earlier
		// track do not remain.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.trackInfoScrollY = 0;
		podcast.showDialog(2);
	}
}
