package com.mivorio.dev455392.app1050208;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, <stream url>/7.html (execute(String url)). Its body
 * is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class OnlineMetadataTask extends MetadataTask<String> {

	/**
	 * Receives the status. An error comes first as onError, with code -1 and the stream's url when
	 * the page is not a valid 7.html, or -2 and the failure when it could not be read; onResult
	 * then follows with ListenerStats.none().
	 */
	public interface StatsListener {
		void onResult(ListenerStats stats);

		void onError(String url, int code);
	}

	private String url;

	public OnlineMetadataTask(MetadataTaskListener listener) {
		super(listener);
	}

	public OnlineMetadataTask(MetadataTask.RadioCallback callback) {
		super(callback);
	}

	public OnlineMetadataTask(StatsListener listener) {
		super(listener);
	}

	/** The stats; null for a page that is not a valid 7.html; the IOException of one not read. */
	@Override
	protected Object doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + "/7.html").openConnection();
			// A SHOUTcast v1 server answers other user agents with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					body.write(buffer, 0, n);
				}
				return parse(body.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return e;
		}
	}

	private static ListenerStats parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length != 7) {
			return null;
		}
		ListenerStats stats = new ListenerStats();
		try {
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.online = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		stats.currentSong = fields[6];
		return stats;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (listener instanceof MetadataTask.RadioCallback) {
			MetadataTask.RadioCallback callback = (MetadataTask.RadioCallback) listener;
			if (result instanceof ListenerStats) {
				callback.onRadioTaskFinished((ListenerStats) result);
			} else if (result == null) {
				callback.onRadioTaskInvalidData(url);
			} else {
				callback.onRadioTaskDataNotRead((Exception) result);
			}
		} else if (listener instanceof StatsListener) {
			StatsListener downloadListener = (StatsListener) listener;
			if (result instanceof ListenerStats) {
				downloadListener.onResult((ListenerStats) result);
			} else if (result == null) {
				downloadListener.onError(url, -1);
				downloadListener.onResult(ListenerStats.none());
			} else {
				downloadListener.onError(result.toString(), -2);
				downloadListener.onResult(ListenerStats.none());
			}
		} else {
			MetadataTaskListener taskListener = (MetadataTaskListener) listener;
			if (result instanceof ListenerStats) {
				AudioItem item = new AudioItem();
				item.url = url;
				item.title = url;
				taskListener.notifyTrackReady(item, (ListenerStats) result);
			} else if (result == null) {
				taskListener.notifyHtmlLoadError(url);
			} else {
				taskListener.notifyLoadError(result.toString());
			}
		}
	}
}
