package com.mivorio.dev455392.app1050208;

/**
 * Stand-in for the app's ad settings: no ad service is rebuilt; only the placement names remain.
 */
public final class AdSettings {

	public enum AdPlacement {
		CONTENT
	}

	private AdSettings() {
	}
}
