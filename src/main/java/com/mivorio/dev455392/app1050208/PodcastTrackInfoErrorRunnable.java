/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev455392.app1050208;

import android.widget.Toast;

final class PodcastTrackInfoErrorRunnable implements Runnable {
    final Podcast39395 podcast;

    PodcastTrackInfoErrorRunnable(final Podcast39395 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast39395.PROGRESS_DLG);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
