/*
 * Builds image addresses, shows them through Universal Image Loader, and decodes, rotates and
 * saves image files. Every loadImage overload turns the path into a URI, with getImgUrl for server
 * paths or toUri when a type is given, and passes it to display with options from buildOptions
 * unless the caller supplies its own. display uses the ImageLoader singleton, which must be
 * initialized first. getBitmapFile is the downsampling decode shared by shsDealPic and
 * ImageResizeUtils. takePicture starts the camera and returns the path the photo will be written
 * to.
 */
package com.jalriza.healthtree.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.controller.AppEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 图片地址、显示、拍照与图片文件处理
 */
public class ImageUtils {
	/** 拍照裁剪后的图片目录 */
	public static String SD_CROP_IMAGE_PATH = AppEngine.CROP_IMAG_PATH;

	/** loadImage 的地址类型: 完整的网络地址 */
	private static final int TYPE_URL = 1;
	/** loadImage 的地址类型: 本地文件路径 */
	private static final int TYPE_FILE = 2;
	/** takePicture 打开相机所用的 requestCode, 调用方在 onActivityResult 中按 400 处理 */
	private static final int REQ_TAKE_PICTURE = 400;
	/**
	 * JPEG quality used when savePhotoToSDCard writes photos.
	 */
	private static final int JPEG_QUALITY = 90;

	/**
	 * 由服务端保存的图片路径得到完整地址: IMG_URL + "?path=" + 路径(UTF-8 URL 编码)。
	 * 已含协议(如 http://、file://)的地址和空值原样返回。
	 */
	public static String getImgUrl(String path) {
		if (path == null || path.length() == 0 || path.contains("://")) {
			return path;
		}
		try {
			// E.g. "doc/a b.png" becomes IMG_URL + "?path=doc%2Fa+b.png".
			return ConstantsValue.IMG_URL + "?path=" + URLEncoder.encode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 显示服务端图片(路径经 getImgUrl 转换), 无占位图
	 */
	public static void loadImage(String path, ImageView imageView) {
		// Resource id 0 means no image is shown while loading or on failure.
		display(getImgUrl(path), imageView, buildOptions(0, 0));
	}

	/**
	 * 显示服务端图片, 加载中和失败时显示 defaultRes
	 */
	public static void loadImage(ImageView imageView, String path, int defaultRes) {
		display(getImgUrl(path), imageView, buildOptions(defaultRes, defaultRes));
	}

	/**
	 * 显示服务端图片, 加载中显示 loadingRes, 地址为空或失败时显示 failRes
	 */
	public static void loadImage(ImageView imageView, String path, int loadingRes, int failRes) {
		display(getImgUrl(path), imageView, buildOptions(loadingRes, failRes));
	}

	/**
	 * 按类型显示图片: 1 完整网络地址, 2 本地文件路径, 其他为服务端路径
	 */
	public static void loadImage(String path, int type, ImageView imageView, int loadingRes, int failRes) {
		display(toUri(path, type), imageView, buildOptions(loadingRes, failRes));
	}

	/**
	 * 按类型显示图片, 使用给定的显示选项; options 为 null 时不设占位图
	 */
	public static void loadImage(String path, int type, ImageView imageView, DisplayImageOptions options) {
		// A null options argument falls back to options with no placeholder images.
		display(toUri(path, type), imageView, options != null ? options : buildOptions(0, 0));
	}

	/**
	 * 按不超过 width x height 的尺寸解码图片文件(按 2 的幂缩小), 失败返回 null
	 */
	public static Bitmap getBitmapFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels, and
		// decodeFile returns null for it.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// For an unreadable file outWidth is -1, so the sample size stays 1 and the second decode
		// returns null.
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 处理相机照片: 按 width x height 缩小解码, 并按 EXIF 方向旋转为正向
	 */
	public static Bitmap shsDealPic(String path, int width, int height) {
		Bitmap bitmap = getBitmapFile(path, width, height);
		if (bitmap == null) {
			return null;
		}
		// 0 covers normal orientation, a missing EXIF tag and a read error alike.
		int degree = readPictureDegree(path);
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Rotating by 90 or 270 swaps width and height in the result.
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * 把图片按 JPEG 保存到 dirPath 目录; fileName 为 null 时用当前毫秒数命名。返回文件路径, 失败返回 null
	 */
	public static String savePhotoToSDCard(Bitmap bitmap, String dirPath, String fileName) {
		if (bitmap == null) {
			return null;
		}
		File dir = new File(dirPath);
		if (!dir.exists()) {
			// The result of mkdirs is not checked; if it fails, FileOutputStream throws and the
			// method returns null.
			dir.mkdirs();
		}
		if (fileName == null) {
			fileName = System.currentTimeMillis() + ".jpg";
		}
		File file = new File(dir, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.flush();
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * 打开系统相机拍照, 照片存到图片目录下以当前毫秒数命名的文件; 返回该文件路径。
	 * 结果在 activity 的 onActivityResult 中以 requestCode 400 返回。
	 */
	public static String takePicture(Activity activity) {
		String path = FileUtils.getImageFilesPath(activity) + System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full-size photo to this file instead of
		// returning a small thumbnail in the result Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		activity.startActivityForResult(intent, REQ_TAKE_PICTURE);
		// The path is returned before the photo exists; the caller must keep it until
		// onActivityResult delivers requestCode 400.
		return path;
	}

	static int calculateInSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {
		// Halves while both halved sides stay at or above the request: 4000x3000 asked at
		// 1000x1000 gives 2 (2000x1500), since the next halving gives a height of 750. A
		// non-positive requested side returns 1.
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		while (outWidth / (inSampleSize * 2) >= reqWidth && outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	private static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// Flip and transpose orientations fall to default and are not corrected.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static String toUri(String path, int type) {
		// Any type other than 1 or 2 is treated as a server path.
		if (type == TYPE_URL) {
			return path;
		}
		if (type == TYPE_FILE) {
			if (path == null || path.length() == 0 || path.contains("://")) {
				return path;
			}
			return "file://" + path;
		}
		return getImgUrl(path);
	}

	private static DisplayImageOptions buildOptions(int loadingRes, int failRes) {
		// Memory and disk caching are on for every image shown with these options.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingRes)
				.showImageForEmptyUri(failRes)
				.showImageOnFail(failRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	private static void display(String uri, ImageView imageView, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}
}
