package com.mivorio.dev455392.app1050208;

/**
 * What a playlist manager last did with its playlist file; stored by name under the managers' STATUS
 * preference and sent in their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
