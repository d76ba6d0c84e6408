package com.welrerel.libvncserver.samsung;

/**
 * Stand-in for the screen description of the device vendor's remote-desktop service, which
 * can't be had: the size of the captured frames (RGBA 8888).
 */
public class ScreenInfo {

	public int width;
	public int height;

	public ScreenInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
