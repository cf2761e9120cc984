/*
 * Turns a picked image Uri into a readable file path and shrinks image files. Both shrinking
 * methods decode with ImageUtils.getBitmapFile, which downsamples by powers of two. compressBitmap
 * then re-encodes at JPEG quality 80, while getResizeImage scales the bitmap further so it fits
 * the box exactly. The Context is used for the content resolver and the image directory.
 */
package com.jalriza.healthtree.toolbox;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选图后的路径解析、缩放和压缩
 */
public class ImageResizeUtils {
	private static final int JPEG_QUALITY = 80;
	private final Context context;

	public ImageResizeUtils(Context context) {
		this.context = context;
	}

	/**
	 * 相册返回的 Uri 对应的文件路径。file 类型直接取路径; content 类型先查媒体库的文件路径,
	 * 查不到时把内容复制到图片目录并返回副本路径。失败返回 null。
	 */
	public String getBitmapPathFormUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			// The path of a file Uri is returned without checking that the file exists.
			return uri.getPath();
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			// The DATA column holds the file path behind a media store entry; other providers may
			// lack it or give an unreadable path, so any exception is only printed and the copy
			// below is used instead.
			cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).canRead()) {
					return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The copy is always named ".jpg", whatever the real image format is.
		String copyPath = FileUtils.getImageFilesPath(context) + System.currentTimeMillis() + ".jpg";
		try {
			InputStream in = resolver.openInputStream(uri);
			if (in == null) {
				return null;
			}
			// inputStream2OutputStream closes both streams, including on failure.
			FileUtils.inputStream2OutputStream(in, new FileOutputStream(copyPath));
			return copyPath;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 把 srcPath 的图片按不超过 maxWidth x maxHeight 解码后以 JPEG 写到 destPath;
	 * deleteSrc 为 true 时成功后删除原文件。成功返回 true。
	 */
	public boolean compressBitmap(String srcPath, String destPath, int maxWidth, int maxHeight, boolean deleteSrc) {
		Bitmap bitmap = ImageUtils.getBitmapFile(srcPath, maxWidth, maxHeight);
		if (bitmap == null) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(destPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The bitmap is recycled after compress on both success and failure, so it cannot be
			// used after this method.
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		// The source is deleted only after a successful write; the result of delete is ignored.
		if (deleteSrc) {
			new File(srcPath).delete();
		}
		return true;
	}

	/**
	 * 缩略图: 按不超过 width x height 的比例缩放, 失败返回 null
	 */
	public Bitmap getResizeImage(String path, int width, int height) {
		Bitmap bitmap = ImageUtils.getBitmapFile(path, width, height);
		if (bitmap == null) {
			return null;
		}
		// E.g. a 1000x800 file with a 300x300 box decodes at sample size 2 to 500x400, then scale
		// = min(0.6, 0.75) = 0.6, giving 300x240.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// A bitmap that already fits is returned as decoded; images are never enlarged.
		if (scale >= 1f) {
			return bitmap;
		}
		// At least 1 pixel per side, because createScaledBitmap rejects zero sizes for very thin
		// images.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		// createScaledBitmap can return the same object when the size is unchanged, so recycling
		// it then would destroy the result.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
