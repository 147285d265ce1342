/*
 * Forwards a metadata lookup result to the podcast's track-info display for this item; on error
 * codes -3 or -1 it keeps the debug text in lastBadHtml and drops other codes.
 */
package com.mivorio.dev455392.app1050208;

final class Podcast39393TrackInfoListener implements com.mivorio.dev455392.app1050208.OnlineMetadataTask.StatsListener
{
	final Podcast39393 podcast;
	final AudioItem item;

	Podcast39393TrackInfoListener(Podcast39393 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result)
	{
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String toDebugLog, int feedConstant)
	{
		if ((feedConstant == -3) || (feedConstant == -1))
			podcast.lastBadHtml = toDebugLog;
	}
}
