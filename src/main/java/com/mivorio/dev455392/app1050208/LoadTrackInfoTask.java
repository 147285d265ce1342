package com.mivorio.dev455392.app1050208;

/** Reads the tags of a file path or url (execute(String)). */
public class LoadTrackInfoTask extends MetadataTask<String> {

	public LoadTrackInfoTask(MetadataTaskListener listener) {
		super(listener);
	}

	public LoadTrackInfoTask(DialogCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(String... paths) {
		return readTags(paths[0]);
	}
}
