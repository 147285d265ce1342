package com.mivorio.dev455392.app1050208;

/** The tags of a file or an asset, as AssetInfoTask and LoadTrackInfoTask read them; null when a tag is missing. */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
}
