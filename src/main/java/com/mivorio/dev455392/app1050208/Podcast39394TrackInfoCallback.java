/*
 * Receives looked-up track info for one audio item, fills the activity's track-info fields from
 * both the info and the item, then swaps the get-track-info dialog for the track-info dialog.
 */
package com.mivorio.dev455392.app1050208;

final class Podcast39394TrackInfoCallback implements DialogCallback {
    final Podcast39394 podcast;
    final AudioItem item;

    Podcast39394TrackInfoCallback(Podcast39394 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(Podcast39394.DIALOG_GET_TRACK_INFO);
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoTitle = item.title;
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // All fields are set before showDialog, whose onPrepareDialog fills the views.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast39394.DIALOG_TRACK_INFO);
    }
}
