package com.mivorio.dev455392.app1050208;

import android.net.Uri;

/**
 * The data the web page's links give to other apps' intents.
 */
public final class UriIntents {

	/** Characters that a URL keeps as they are; others are percent-encoded. */
	private static final String URL_CHARACTERS = ":/?#[]@!$&'()*+,;=%-._~";

	private UriIntents() {
	}

	/** The intent's data for the link; every mode the page passes takes the link unchanged. */
	public static Uri rewrite(Uri uri, int mode) {
		return uri;
	}

	/** The link with spaces and other characters a URL can't hold percent-encoded, for a browser. */
	public static Uri encode(Uri uri) {
		return Uri.parse(Uri.encode(uri.toString(), URL_CHARACTERS));
	}
}
