/*
 * Takes the track info fetched for one audio item and copies it into the owner's track-info
 * fields, then swaps the progress dialog for the track-info dialog. A null result leaves artist,
 * album and year blank; the title and description always come from the item, not from the result.
 */
package com.mivorio.dev455392.app1050208;

final class Podcast39396DialogCallback implements DialogCallback {
    final Podcast39396 owner;
    final AudioItem item;

    Podcast39396DialogCallback(Podcast39396 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Podcast39396.PROGRESS_DIALOG);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if(trackInfo == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        else {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }

        // The shoutcast field is always blanked here, whatever the result holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(Podcast39396.TRACK_INFO_DIALOG);
    }
}
