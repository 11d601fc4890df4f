/*
 * Renders a view into a new bitmap and saves bitmaps through PhotoUtil.
 */
package com.zalvavex.phone.treadmill.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;

/**
 * Pictures of the screen, for sharing.
 */
public class BitmapUtil {

	/**
	 * Draws the view, as it is laid out now, into a new bitmap of the given size.
	 */
	public static Bitmap convertViewToBitmap(View view, int width, int height) {
		// ARGB_8888 keeps transparency at four bytes per pixel; a width or height of 0 makes
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Draws at the canvas origin without scaling; any part of the view beyond width and height
		// is cut off.
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Saves the bitmap as PhotoUtil saves photos and returns the file.
	 */
	public static File savePhotoBitmap(Bitmap bitmap) {
		return PhotoUtil.savePhotoBitmap(bitmap);
	}
}
