package com.mivorio.dev455392.app1050208;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an episode, a packaged asset or a live stream. Items are the same when
 * their url is the same.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track the pages' track_types arrays name (feed, episode, asset, live). */
	public enum TrackType {
		FEED,
		EPISODE,
		ASSET,
		LIVE;

		static TrackType fromToken(String token) {
			return valueOf(token.trim().toUpperCase(java.util.Locale.US));
		}

		public boolean isLiveStream() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String description;
	/** An http(s) url, a file path, or for an asset the file name inside the playlist's folder. */
	public String url;
	public String artist;
	public String album;
	public String date;
	/** In seconds; 0 when unknown. */
	public int duration;
	public TrackType type = TrackType.EPISODE;

	public AudioItem() {
	}

	/** The shared item that matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSameItem(AudioItem item, AudioItem other) {
		return item == null ? other == null : item.matches(other);
	}

	public boolean matches(AudioItem other) {
		return other != null && TextUtils.equals(url, other.url);
	}

	/** A file on this device. */
	public boolean isLocal() {
		return url != null && (url.startsWith("/") || url.startsWith("file:"));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote episode, which can be downloaded into the cache. */
	public boolean isDownloadable() {
		return type == TrackType.EPISODE && !isLocal();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.description = in.readString();
			item.url = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
