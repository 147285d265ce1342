/*
 * Callback that closes the progress dialog, fills the track fields of Podcast39395 from the
 * AudioItem and the TrackInfo it receives, and then opens the track info dialog.
 */
package com.mivorio.dev455392.app1050208;

final class PodcastTrackInfoCallback implements DialogCallback {
    final Podcast39395 podcast;
    final AudioItem item;

    PodcastTrackInfoCallback(final Podcast39395 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        podcast.removeDialog(Podcast39395.PROGRESS_DLG);
        podcast.scrollY = 0;
        podcast.trackTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null, the same as
        // PodcastPrepareDialogRunnable does.
        if (info != null) {
            podcast.trackArtist = info.artist;
            podcast.trackAlbum = info.album;
            podcast.trackYear = info.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.shoutcastInfo = "";
        podcast.trackDescription = item.description;
        // Every field must be assigned before showDialog, whose onPrepareDialog reads them.
        podcast.trackInfoShowing = true;
        podcast.showDialog(Podcast39395.TRACK_INFO_DLG);
    }
}
