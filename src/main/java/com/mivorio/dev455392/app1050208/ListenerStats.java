package com.mivorio.dev455392.app1050208;

/**
 * A live stream's SHOUTcast v1 status (its 7.html): CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS,
 * MAXLISTENERS, UNIQUELISTENERS, BITRATE and SONGTITLE.
 */
public class ListenerStats {

	private static final ListenerStats NONE = new ListenerStats();

	public int currentListeners;
	/** STREAMSTATUS: not 0 while the source is on the air. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** In kbit/s. */
	public int bitrate;
	String currentSong = "";

	/** The shared value meaning "no stats"; callers compare with it by identity. */
	public static ListenerStats none() {
		return NONE;
	}

	/** SONGTITLE; never null. */
	public String getCurrentSong() {
		return currentSong;
	}
}
