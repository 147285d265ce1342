package com.mivorio.dev455392.app1050208;

/** Receives the tags that AssetInfoTask or LoadTrackInfoTask read. */
public interface DialogCallback {

	void onTrackInfo(TrackInfo info);

	/** Never called: a task cancelled with cancel(true) reports nothing, so no dialog opens on a closed page. */
	default void onTrackInfoTaskCanceled() {
	}

	/** The source could not be read; unless overridden, reported as a result without tags. */
	default void onTrackInfoTaskDataNotRead(Exception e) {
		onTrackInfo(null);
	}
}
