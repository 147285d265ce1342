package com.mivorio.dev455392.app1050208;

/**
 * Receives a metadata task's result as an item: the tags of a file or an asset, or a live stream
 * and its status.
 */
public interface MetadataTaskListener {

	/** OnlineMetadataTask: the stream (its url as url and title) and its status. */
	void notifyTrackReady(AudioItem item, ListenerStats stats);

	/** AssetInfoTask, LoadTrackInfoTask: an item holding the tags (title, artist, album, year as date). */
	void notifyTrackReady(AudioItem item);

	/** OnlineMetadataTask: the stream's 7.html is not a valid status page. */
	void notifyHtmlLoadError(String uri);

	/** The source could not be read. */
	void notifyLoadError(String description);
}
