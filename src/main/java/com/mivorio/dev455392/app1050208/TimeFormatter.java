package com.mivorio.dev455392.app1050208;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times ("m:ss", "h:mm:ss" from an hour on) and download sizes.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** A position or length in milliseconds. */
	public static String formatTime(int millis) {
		return formatDuration(millis / 1000);
	}

	/** A length in seconds. */
	public static String formatDuration(int seconds) {
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/** format takes the two sizes, done and total, as strings. */
	public static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, doneBytes), Formatter.formatFileSize(context, totalBytes));
	}

	/** format takes the size done as a string. */
	public static String formatSize(Context context, long doneBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, doneBytes));
	}

	/** Bytes in a progress bar's units (KiB), so that sizes past 2 GB still fit an int. */
	public static int toProgressUnits(long bytes) {
		return (int) (bytes / 1024);
	}
}
