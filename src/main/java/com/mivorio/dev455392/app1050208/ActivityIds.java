package com.mivorio.dev455392.app1050208;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/**
 * A page's id is its index in R.array.activity_000_classes, the pages the home page lists; its
 * name is its title, R.string.<SimpleName>_activity_title.
 */
public final class ActivityIds {

	private ActivityIds() {
	}

	public static int getIndex(Activity activity) {
		return getIndex(activity, activity.getClass().getName());
	}

	/** -1 when the class is not listed. */
	public static int getIndex(Context context, String className) {
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
	}

	public static String getName(Context context, int index) {
		String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		return context.getString(context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName()));
	}
}
