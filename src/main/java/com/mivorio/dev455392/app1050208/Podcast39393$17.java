package com.mivorio.dev455392.app1050208;

final class Podcast39393$17 implements Runnable
{
	final Podcast39393 podcast;
	final AudioItem item;

	Podcast39393$17(Podcast39393 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		com.mivorio.dev455392.app1050208.Podcast39393.access$4700(podcast);
		com.mivorio.dev455392.app1050208.Podcast39393.access$4900(podcast);
		// Only the item's own title and description are available here. The other track fields are
		// cleared so earlier values don't show.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		com.mivorio.dev455392.app1050208.Podcast39393.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
