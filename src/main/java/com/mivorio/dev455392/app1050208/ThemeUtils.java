package com.mivorio.dev455392.app1050208;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * The toolbar tint taken from the theme, in three steps: the style a theme attribute names, that
 * style's text colour, and the tint made from the colour.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id the theme attribute refers to; 0 when the theme lacks it. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The style's primary text colour (white when it sets none). */
	public static int resolveColor(Context context, int styleId) {
		TypedArray a = context.obtainStyledAttributes(styleId, new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/** The colour at the opacity of primary text (0xDF), as the pages' default tint 0xDFFFFFFF. */
	public static int getTintColor(int color) {
		return (color & 0x00FFFFFF) | 0xDF000000;
	}
}
