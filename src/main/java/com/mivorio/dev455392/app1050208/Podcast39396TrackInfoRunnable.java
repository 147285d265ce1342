package com.mivorio.dev455392.app1050208;

/**
 * Same as Podcast39396DialogCallback except that artist, album and year are always blank, and the
 * scroll position is reset before these fields are set.
 */
final class Podcast39396TrackInfoRunnable implements Runnable {
    final Podcast39396 owner;
    final AudioItem item;

    Podcast39396TrackInfoRunnable(Podcast39396 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(Podcast39396.PROGRESS_DIALOG);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Podcast39396.TRACK_INFO_DIALOG);
    }
}
