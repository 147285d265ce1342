/*
 * Runnable that replaces the progress dialog with the track info dialog for one AudioItem, using
 * only the item's title and description and blanking artist, album, year and stream info.
 */
package com.mivorio.dev455392.app1050208;

final class PodcastPrepareDialogRunnable implements Runnable {
    final Podcast39395 podcast;
    final AudioItem item;

    PodcastPrepareDialogRunnable(final Podcast39395 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast39395.PROGRESS_DLG);
        podcast.scrollY = 0;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.shoutcastInfo = "";
        podcast.trackDescription = item.description;
        // All fields are assigned before showDialog, which displays them.
        podcast.trackInfoShowing = true;
        podcast.showDialog(Podcast39395.TRACK_INFO_DLG);
    }
}
