package com.mivorio.dev455392.app1050208;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands the web page's links to other apps.
 */
public final class IntentLauncher {

	private IntentLauncher() {
	}

	/** A message to the sms: or smsto: link's number. */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/** false when no app takes the link. */
	public static boolean tryOpenUri(Activity activity, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		activity.startActivity(intent);
		return true;
	}

	/** Throws ActivityNotFoundException when no app takes the URL. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
