package com.mivorio.dev455392.app1050208;

/**
 * The largest bitmap the hardware canvas takes, recorded by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw; 2048 until then, the smallest limit devices have.
 */
public final class TextureLimits {

	public static int maxWidth = 2048;
	public static int maxHeight = 2048;

	private TextureLimits() {
	}
}
