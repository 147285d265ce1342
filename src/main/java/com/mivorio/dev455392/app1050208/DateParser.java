package com.mivorio.dev455392.app1050208;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of feeds and tags: RFC-822 (RSS pubDate), ISO-8601 and a bare year.
 */
public final class DateParser {

	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd",
		"yyyy"
	};

	private DateParser() {
	}

	/** null when the text has none of the formats. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// ISO-8601's zone "Z" and "+hh:mm" in the RFC-822 form "+0000" and "+hhmm".
		String s = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(s, position);
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		return null;
	}
}
