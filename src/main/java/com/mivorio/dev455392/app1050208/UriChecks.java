package com.mivorio.dev455392.app1050208;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * What the web page does with a link: which links stay in its WebView, which go to another app, and
 * how a link reads in a toast.
 */
public final class UriChecks {

	private static final int MAX_DISPLAY_LENGTH = 50;

	private UriChecks() {
	}

	/** mivorio: links are for the app that registered the scheme, whatever else they look like. */
	public static boolean isExternalAppLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** The page's own content (packaged assets) and about:blank; everything else opens elsewhere. */
	public static boolean shouldLoadInternally(Uri uri) {
		if ("about".equals(uri.getScheme())) {
			return true;
		}
		return uri.toString().startsWith("file:///android_asset/");
	}

	public static String getDisplayText(Uri uri) {
		return Uri.decode(uri.toString());
	}

	public static String shortenForDisplay(String text) {
		if (text.length() <= MAX_DISPLAY_LENGTH) {
			return text;
		}
		return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/** The number without the spaces, dashes and brackets a page may write in it. */
	public static Uri normalizeTel(Uri uri) {
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}
}
