package com.mivorio.dev455392.app1050208;

/**
 * Styleable attribute arrays of the app's custom views, as obtainStyledAttributes takes them.
 */
public final class Attrs {

	public static final class StyleableAttrs {

		/** Index 0: the drawable the ScrimInsets layouts paint over the insets. */
		public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };

		private StyleableAttrs() {
		}
	}

	private Attrs() {
	}
}
