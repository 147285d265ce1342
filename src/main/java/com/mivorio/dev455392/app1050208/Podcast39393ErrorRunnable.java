/*
 * Closes the owning screen's dialog 3, then shows a long toast with the unable-to-get-track-info
 * message.
 */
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
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
