/*
 * Shows the track-info dialog without fetched metadata: it closes dialog 3, clears the task and
 * pending item, and resets the scroll. It then takes title and description from the item, leaves
 * the other fields empty and shows dialog 2.
 */
package com.mivorio.dev455392.app1050208;

final class Podcast39393TrackInfoRunnable implements Runnable
{
	final Podcast39393 podcast;
	final AudioItem item;

	Podcast39393TrackInfoRunnable(Podcast39393 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
