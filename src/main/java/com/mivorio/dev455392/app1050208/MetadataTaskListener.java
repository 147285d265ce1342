package com.mivorio.dev455392.app1050208;

/**
 * Receives a metadata task's result as an item: the tags of a file or an asset, or a live stream
 * and its status. A listener that implements only the first method gets the tags as an item
 * without stats, and a failure as (null, null).
 */
public interface MetadataTaskListener {

	/** OnlineMetadataTask: the stream (its url as url and title) and its status. */
	void notifyTrackReady(AudioItem item, ListenerStats stats);

	/** AssetInfoTask, LoadTrackInfoTask: an item holding the tags (title, artist, album, year as date). */
	default void notifyTrackReady(AudioItem item) {
		notifyTrackReady(item, null);
	}

	/** OnlineMetadataTask: the stream's 7.html is not a valid status page. */
	default void notifyHtmlLoadError(String uri) {
		notifyTrackReady(null, null);
	}

	/** The source could not be read. */
	default void notifyLoadError(String description) {
		notifyTrackReady(null, null);
	}
}
