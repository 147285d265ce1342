/*
 * Shows the track-info dialog for an item from its title and description alone, blanking artist,
 * album, year and shoutcast, after removing the get-track-info dialog.
 */
package com.mivorio.dev455392.app1050208;

final class Podcast39394TrackInfoRunnable implements Runnable {
    final Podcast39394 podcast;
    final AudioItem item;

    Podcast39394TrackInfoRunnable(Podcast39394 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast39394.DIALOG_GET_TRACK_INFO);
        // A zero scroll offset starts the text from the top instead of where an earlier dialog
        // left it.
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast39394.DIALOG_TRACK_INFO);
    }
}
