package com.mivorio.dev455392.app1050208;

/**
 * How a tap on an episode plays it: streamed, or downloaded first and then played.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
