package com.mivorio.dev455392.app1050208;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track-info tasks: AssetInfoTask and LoadTrackInfoTask read the tags of a
 * file or an asset, OnlineMetadataTask the status of a live stream. The result goes to the listener
 * on the main thread; a task cancelled with cancel(true) reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

	/** Receives OnlineMetadataTask's result. */
	public interface RadioCallback {
		void onRadioTaskFinished(ListenerStats stats);

		/** Never called: a task cancelled with cancel(true) reports nothing, so no dialog opens on a closed page. */
		void onRadioTaskCanceled();

		/** The status page could not be read. */
		void onRadioTaskDataNotRead(Exception e);

		/** The status page is not a valid 7.html; descr is the stream's url. */
		void onRadioTaskInvalidData(String descr);
	}

	final Object listener;

	MetadataTask(Object listener) {
		this.listener = listener;
	}

	/**
	 * The title, artist, album and year tags of a path or url, or of an asset's descriptor, as a
	 * TrackInfo; the RuntimeException of a source that can't be read.
	 */
	static Object readTags(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor afd = (AssetFileDescriptor) source;
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} else {
				retriever.setDataSource((String) source);
			}
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} catch (RuntimeException e) {
			return e;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Hands the tags (or the failure) of AssetInfoTask and LoadTrackInfoTask to the listener. */
	@Override
	protected void onPostExecute(Object result) {
		if (listener instanceof DialogCallback) {
			DialogCallback callback = (DialogCallback) listener;
			if (result instanceof TrackInfo) {
				callback.onTrackInfo((TrackInfo) result);
			} else {
				callback.onTrackInfoTaskDataNotRead((Exception) result);
			}
		} else {
			MetadataTaskListener taskListener = (MetadataTaskListener) listener;
			if (result instanceof TrackInfo) {
				TrackInfo info = (TrackInfo) result;
				AudioItem item = new AudioItem();
				item.title = info.title;
				item.artist = info.artist;
				item.album = info.album;
				item.date = info.year;
				taskListener.notifyTrackReady(item);
			} else {
				taskListener.notifyLoadError(result.toString());
			}
		}
	}
}
