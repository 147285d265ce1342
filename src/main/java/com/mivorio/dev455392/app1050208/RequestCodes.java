package com.mivorio.dev455392.app1050208;

/**
 * Request codes for PendingIntents: the code is part of a PendingIntent's identity, so each one
 * gets a fresh code.
 */
public final class RequestCodes {

	private static int lastCode;

	private RequestCodes() {
	}

	public static synchronized int next() {
		return ++lastCode;
	}
}
