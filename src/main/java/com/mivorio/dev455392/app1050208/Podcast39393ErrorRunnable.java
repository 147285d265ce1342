package com.mivorio.dev455392.app1050208;

import android.widget.Toast;

final class Podcast39393ErrorRunnable implements Runnable
{
	final Podcast39393 podcast;

	Podcast39393ErrorRunnable(Podcast39393 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
