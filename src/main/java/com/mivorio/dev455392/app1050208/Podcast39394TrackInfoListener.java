/*
 * Passes the online metadata task's outcome to the activity: a result goes with its item to
 * showTrackInfo, while an error is only recorded.
 */
package com.mivorio.dev455392.app1050208;

final class Podcast39394TrackInfoListener implements OnlineMetadataTask.StatsListener {
    final Podcast39394 podcast;
    final AudioItem item;

    Podcast39394TrackInfoListener(Podcast39394 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String content, int statusCode) {
        // only these status codes keep the returned content
        switch (statusCode) {
            case -3:
            case -1:
                // Other status codes drop the content and leave any earlier lastBadHtml as it was.
                podcast.lastBadHtml = content;
        }
    }
}
