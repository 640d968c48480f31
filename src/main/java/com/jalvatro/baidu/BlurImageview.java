package com.jalvatro.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BlurImageview {

	private static final int RADIUS = 8;

	/**
	 * @return the bitmap blurred by a box blur, as a background drawable
	 */
	public static Drawable BlurImages(Bitmap bitmap, Context context) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] rows = new int[pixels.length];
		// a box blur along the rows, then along the columns
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rows[y * width + x] = average(pixels, y * width, 1, width, x);
			}
		}
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				pixels[y * width + x] = average(rows, x, width, height, y);
			}
		}
		Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		return new BitmapDrawable(context.getResources(), blurred);
	}

	/**
	 * The mean of each channel over the pixels within RADIUS of position along one line.
	 */
	private static int average(int[] source, int start, int step, int length, int position) {
		int a = 0, r = 0, g = 0, b = 0, count = 0;
		for (int i = Math.max(0, position - RADIUS); i <= Math.min(length - 1, position + RADIUS); i++) {
			int pixel = source[start + i * step];
			a += pixel >>> 24;
			r += (pixel >> 16) & 0xff;
			g += (pixel >> 8) & 0xff;
			b += pixel & 0xff;
			count++;
		}
		return (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
	}
}
