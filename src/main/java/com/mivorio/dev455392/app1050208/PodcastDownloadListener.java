/*
 * Forwards OnlineMetadataTask callbacks for a single AudioItem to Podcast39395: a result shows
 * that item's track info, and certain error codes record the URL.
 */
package com.mivorio.dev455392.app1050208;

import com.mivorio.dev455392.app1050208.OnlineMetadataTask.StatsListener;

/**
 * Passes results from OnlineMetadataTask to the podcast screen for a single AudioItem.
 */
final class PodcastDownloadListener implements StatsListener {
    final Podcast39395 podcast;
    final AudioItem item;

    PodcastDownloadListener(Podcast39395 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            // Only codes -3 and -1 store the URL in lastBadHtml; every other code is ignored.
            case -3:
            case -1:
                podcast.lastBadHtml = url;
            default:
        }
    }
}
