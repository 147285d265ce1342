package com.mivorio.dev455392.app1050208;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A page's episodes with a cursor on the current one. The id is the page's asset folder
 * ("Podcast39393/podcast_playlist_..."), so a playlist rebuilt from the same page is the same
 * playlist; classKey is the folder's first part, the page's name.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistOrigin {
		MANUAL
	}

	/** Why the cursor moves on: the user asked, or the current track ended. */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	private static final Random random = new Random();

	public String id;
	public String title;
	public String description;
	public String link;
	public String author;
	public String imageUrl;
	/** The asset folder of the page; asset items are opened as folder + "/" + url. */
	public String folder;
	/** The full class name of the page's episode screen. */
	public String activityName;
	/** The page's name, which the page's class names contain. */
	public String classKey;
	public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The position in ms in the current track, which a rebuilt list takes over. */
	public int currentPosition;

	private final List<AudioItem> items = new ArrayList<>();
	int currentIndex = -1;

	Playlist() {
	}

	/** Nothing to set up before playlists are compared; kept for the pages that call it. */
	public static void prepare() {
	}

	/** True when a track of the arrays is a feed, which only the playlist manager expands. */
	public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesId);
		String[] files = res.getStringArray(trackFilesId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromToken(types[i]) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: the same page's list, whatever its items. */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same playlist with the same items in the same order. */
	public boolean isEqual(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !matches((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Moves the cursor back one track, from the first to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
	}

	/**
	 * Moves the cursor on by the repeat and shuffle modes. Returns false, leaving the cursor, when a
	 * track ended and nothing is to follow it (the last track without repeat).
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			boolean current = isValidIndex(currentIndex);
			int index = random.nextInt(current ? items.size() - 1 : items.size());
			currentIndex = current && index >= currentIndex ? index + 1 : index;
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
			return false;
		}
		currentIndex = 0;
		return true;
	}

	/**
	 * Builds a playlist from the pages' four parallel track arrays. A feed entry is fetched and
	 * read into one item per episode; when a feed can't be read, build() gives null.
	 */
	public static class PlaylistBuilder {

		public String id;
		public String title;
		public String description;
		public String link;
		public String author;
		public String imageUrl;
		public String folder;
		public String activityName;
		public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The cursor of the built list; -1 or an index past its items leaves it on none. */
		public int currentIndex = -1;
		public int currentPosition;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistBuilder(Context context) {
		}

		/** For a playlist rebuilt from another: the id is the page's folder, so it is kept too. */
		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
			this.folder = id;
		}

		public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
					res.getStringArray(descriptionsId), res.getStringArray(typesId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == PlaylistLoader.LoaderState.PENDING) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
				if (type == AudioItem.TrackType.FEED) {
					try {
						readFeed(files[i]);
					} catch (IOException | XmlPullParserException x) {
						x.printStackTrace();
						if (state == PlaylistLoader.LoaderState.RUNNING) {
							state = PlaylistLoader.LoaderState.FAILED;
						}
					}
				} else {
					AudioItem item = new AudioItem();
					item.url = files[i];
					item.title = titles[i];
					item.description = descriptions[i];
					item.type = type;
					items.add(item);
				}
			}
			return this;
		}

		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			try (InputStream in = connection.getInputStream()) {
				if (state != PlaylistLoader.LoaderState.RUNNING) {
					return;
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				String album = null;
				String feedAuthor = null;
				AudioItem item = null;
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT && state == PlaylistLoader.LoaderState.RUNNING) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if ("item".equals(tag)) {
							item = new AudioItem();
							item.album = album;
							item.artist = feedAuthor;
						} else if ("enclosure".equals(tag) && item != null) {
							item.url = parser.getAttributeValue(null, "url");
						} else if ("title".equals(tag) || "description".equals(tag) || "pubDate".equals(tag)
								|| "itunes:author".equals(tag) || "itunes:duration".equals(tag)) {
							String text = parser.nextText().trim();
							if (item == null) {
								if ("title".equals(tag) && album == null) {
									album = text;
								} else if ("itunes:author".equals(tag)) {
									feedAuthor = text;
								}
							} else if ("title".equals(tag)) {
								item.title = text;
							} else if ("description".equals(tag)) {
								item.description = text;
							} else if ("pubDate".equals(tag)) {
								item.date = text;
							} else if ("itunes:author".equals(tag)) {
								item.artist = text;
							} else {
								item.duration = parseDuration(text);
							}
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
						if (item.url != null) {
							items.add(item);
						}
						item = null;
					}
					event = parser.next();
				}
			} finally {
				connection.disconnect();
			}
		}

		/** "h:mm:ss", "mm:ss" or seconds. */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException x) {
				return 0;
			}
			return seconds;
		}

		/** The playlist, or null when a feed could not be read or the build was cancelled. */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
				return null;
			}
			state = PlaylistLoader.LoaderState.DONE;
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : folder;
			playlist.title = title;
			playlist.description = description;
			playlist.link = link;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.folder = folder;
			playlist.activityName = activityName;
			playlist.classKey = classKeyOf(playlist.id);
			playlist.origin = origin;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			playlist.setCurrentIndex(currentIndex);
			playlist.currentPosition = currentPosition;
			return playlist;
		}

		/**
		 * Only sets the flag, which the reading thread polls: the JVM's HttpURLConnection is not
		 * safe to disconnect from another thread while it sends or reads.
		 */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	private static String classKeyOf(String id) {
		if (id == null) {
			return "";
		}
		int slash = id.indexOf('/');
		return slash >= 0 ? id.substring(0, slash) : id;
	}

	/**
	 * Reads a playlist from a JSON file in the app's files (open, then read), or writes one (save).
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the opened file was last written, in ms since the epoch. */
		public long lastModified;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void open(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try {
				File file = context.getFileStreamPath(fileName);
				StringBuilder text = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
					String line;
					while ((line = reader.readLine()) != null) {
						text.append(line).append('\n');
					}
				}
				lastModified = file.lastModified();
				json = new JSONObject(text.toString());
			} catch (JSONException x) {
				fail();
				throw new IOException("Not a playlist file: " + fileName, x);
			} catch (IOException x) {
				fail();
				throw x;
			}
		}

		private void fail() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FAILED;
			}
		}

		public Playlist read(Context context) throws IOException {
			try {
				Playlist result = new Playlist();
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.description = json.optString("description", null);
				result.link = json.optString("link", null);
				result.author = json.optString("author", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.folder = json.optString("folder", null);
				result.activityName = json.optString("activityName", null);
				result.classKey = classKeyOf(result.id);
				result.origin = PlaylistOrigin.valueOf(json.getString("origin"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = entry.optString("title", null);
					item.description = entry.optString("description", null);
					item.url = entry.getString("url");
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.date = entry.optString("date", null);
					item.duration = entry.optInt("duration");
					item.type = AudioItem.TrackType.valueOf(entry.getString("type"));
					result.items.add(item);
				}
				result.setCurrentIndex(json.optInt("currentIndex", -1));
				if (state == LoaderState.RUNNING) {
					state = LoaderState.DONE;
				}
				return result;
			} catch (JSONException | IllegalArgumentException x) {
				fail();
				throw new IOException("Not a playlist file", x);
			}
		}

		/** Writes to a temporary file first, so a failed save leaves the old file whole. */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			File target = context.getFileStreamPath(fileName);
			File temp = new File(target.getPath() + ".tmp");
			try {
				JSONObject out = new JSONObject();
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("link", playlist.link);
				out.put("author", playlist.author);
				out.put("imageUrl", playlist.imageUrl);
				out.put("folder", playlist.folder);
				out.put("activityName", playlist.activityName);
				out.put("origin", playlist.origin.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("playbackState", playlist.playbackState.name());
				out.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("url", item.url);
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("date", item.date);
					entry.put("duration", item.duration);
					entry.put("type", item.type.name());
					array.put(entry);
				}
				out.put("items", array);
				target.getParentFile().mkdirs();
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
					writer.write(out.toString());
				}
				if (!temp.renameTo(target)) {
					throw new IOException("Could not write " + target);
				}
				if (state == LoaderState.RUNNING) {
					state = LoaderState.DONE;
				}
			} catch (JSONException x) {
				fail();
				throw new IOException("Could not write the playlist", x);
			} catch (IOException x) {
				fail();
				temp.delete();
				throw x;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}
	}
}
