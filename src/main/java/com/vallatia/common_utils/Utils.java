package com.vallatia.common_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Utils {

	// Decodes the picture scaled down to about width x height, null when it can't be read
	public static Bitmap compressPicture(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Largest power of two that keeps both sides at least the target: 4000x3000 toward
		// 1000x750 gives 4, so 1000x750.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
