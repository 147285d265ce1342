package com.mivorio.dev455392.app1050208;

/**
 * How Play on an episode page takes an episode that has no file yet: streamed, or downloaded (the
 * next Play plays the file).
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
