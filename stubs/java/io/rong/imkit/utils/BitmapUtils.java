/*
 * Stand-in for the Rong IM kit bitmap helper: loads an image scaled down to fit a size.
 */
package io.rong.imkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * Decodes the image at uri (file or content) so that it fits in width x height, keeping its
	 * proportions. Returns null when the image cannot be decoded; throws when it cannot be read.
	 */
	public static Bitmap getResizedBitmap(Context context, Uri uri, int width, int height) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(context, uri, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		while (bounds.outWidth / (opts.inSampleSize * 2) >= width && bounds.outHeight / (opts.inSampleSize * 2) >= height) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(context, uri, opts);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale < 1f) {
			int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
			int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}
}
