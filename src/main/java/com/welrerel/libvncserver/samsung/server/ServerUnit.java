package com.welrerel.libvncserver.samsung.server;

import com.welrerel.libvncserver.samsung.ScreenInfo;

/**
 * The ServerInit values: the screen size and the pixel format of the frames, RGBA bytes read as
 * little-endian 32-bit true-colour pixels (red in the lowest byte).
 */
public class ServerUnit {

	public int width;
	public int height;
	public int bitsPerPixel = Rect.BYTES_PER_PIXEL * 8;
	public int depth = 24;
	public int bigEndianFlag = 0;
	public int trueColourFlag = 1;
	public int redMax = 255;
	public int greenMax = 255;
	public int blueMax = 255;
	public int redShift = 0;
	public int greenShift = 8;
	public int blueShift = 16;
	public String name = "RemoteDesktop";

	public ServerUnit(ScreenInfo screenInfo) {
		width = screenInfo.width;
		height = screenInfo.height;
	}
}
