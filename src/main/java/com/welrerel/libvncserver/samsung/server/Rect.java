package com.welrerel.libvncserver.samsung.server;

import java.util.ArrayList;

/**
 * A changed part of the screen, with its pixels (Raw encoding).
 */
public class Rect {

	/** Bytes per pixel of the frames. */
	public static int BYTES_PER_PIXEL = 4;

	public int x0;
	public int y0;
	public int width;
	public int height;
	public byte[] values;

	/**
	 * Splits the screen into divisions x divisions tiles and returns the tiles that differ.
	 * @return the changed tiles (empty if none), or null when the whole frame is to be sent.
	 */
	public static ArrayList<Rect> getDiffSubRegions(byte[] prev, byte[] cur, int w, int h, int divisions) {
		if (divisions <= 0 || divisions > w || divisions > h || prev == null || cur == null
				|| prev.length != cur.length) {
			return null;
		}
		ArrayList<Rect> rects = new ArrayList<Rect>();
		int tileW = (w + divisions - 1) / divisions;
		int tileH = (h + divisions - 1) / divisions;
		for (int y = 0; y < h; y += tileH) {
			for (int x = 0; x < w; x += tileW) {
				Rect rect = new Rect();
				rect.x0 = x;
				rect.y0 = y;
				rect.width = Math.min(tileW, w - x);
				rect.height = Math.min(tileH, h - y);
				rect.values = new byte[rect.width * rect.height * BYTES_PER_PIXEL];
				boolean changed = false;
				int rowBytes = rect.width * BYTES_PER_PIXEL;
				for (int row = 0; row < rect.height; row++) {
					int from = ((y + row) * w + x) * BYTES_PER_PIXEL;
					for (int i = 0; i < rowBytes && !changed; i++) {
						changed = prev[from + i] != cur[from + i];
					}
					System.arraycopy(cur, from, rect.values, row * rowBytes, rowBytes);
				}
				if (changed) {
					rects.add(rect);
				}
			}
		}
		return rects;
	}
}
