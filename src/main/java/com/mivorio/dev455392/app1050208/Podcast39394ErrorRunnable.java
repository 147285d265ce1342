/*
 * Removes the get-track-info dialog from the activity, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev455392.app1050208;

import android.widget.Toast;

final class Podcast39394ErrorRunnable implements Runnable {
    final Podcast39394 podcast;

    Podcast39394ErrorRunnable(Podcast39394 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast39394.DIALOG_GET_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
