/*
 * Passes an online metadata lookup for one item back to its owner: a result goes to the owner's
 * showTrackInfo together with the item.
 */
package com.mivorio.dev455392.app1050208;

final class Podcast39396ResultListener implements OnlineMetadataTask.StatsListener {
    final Podcast39396 owner;
    final AudioItem item;

    Podcast39396ResultListener(Podcast39396 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(ListenerStats feedResult) {
        this.owner.showTrackInfo(this.item, feedResult);
    }

    @Override
    public void onError(String errorMsg, int errorType) {
        // Error types -3 and -1 both store the message in lastBadHtml; any other type is ignored.
        switch(errorType) {
            case -3: {
                this.owner.lastBadHtml = errorMsg;
                break;
            }
            case -1: {
                this.owner.lastBadHtml = errorMsg;
                break;
            }
        }
    }
}
