/*
 * Reads the tags of one packaged asset in the background through MetadataTask's readTags; only
 * files[0] is read.
 */
package com.mivorio.dev455392.app1050208;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a packaged asset (execute(getAssets().openFd(path))) and closes its descriptor. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

	public AssetInfoTask(MetadataTaskListener listener) {
		super(listener);
	}

	public AssetInfoTask(DialogCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		try {
			return readTags(files[0]);
		} finally {
			// Runs even when readTags throws, so the descriptor is always closed; a failed close
			// is only printed.
			try {
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
