/*
 * Launches the system gallery picker, camera capture or crop screen from either an Activity or a
 * Fragment, then turns the returned result into a local image file path. Each launch calls
 * startActivityForResult with one of the REQ_ codes, routed through the fragment when one was
 * given so its own onActivityResult receives the result. A camera launch records its target file
 * in cameraUri, which dealOnActivityResultGetImagePath reads later, so the same instance must be
 * kept between launching and handling the result. A gallery result is resolved to a file path
 * through the media store, checked for a png or jpg extension, and copied into the app image
 * folder under a timestamp name.
 */
package com.jalriza.healthtree.toolbox;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取图片的公用方法
 */
public class PhotoImageUtils {
	/**   * 选择图片   * */
	public static final int REQ_CHOOSE = 1001;
	/**
	 * 拍照
	 */
	public static final int REQ_CAMERA = REQ_CHOOSE + 1;
	
	/**
	 * Evaluates to 1003. startPhotoZoom uses it, but dealOnActivityResultGetImagePath has no
	 * branch for it and returns "" for this code.
	 */
	public static final int REQ_CROP = REQ_CHOOSE + 2;
	
	
	/**
	 * Set by both constructors. Toasts, the content resolver and the image folder path all use it,
	 * even when a fragment launches the intents.
	 */
	Activity activity = null;
	/**
	 * Null when the Activity constructor is used. Each launch checks this field to decide whether
	 * the fragment or the activity starts the intent.
	 */
	Fragment fragemt = null;
	private Uri cameraUri;
	/**photeImagePath拍照时的存储的路径*/
	private String photeImagePath = null;

	public PhotoImageUtils(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The activity is read once here, so the fragment should already be attached when this object
	 * is built.
	 */
	public PhotoImageUtils(Fragment fragemt) {
		this.fragemt = fragemt;
		activity = fragemt.getActivity();
	}

	public void showImageDialog() {
		// A null path makes the camera option generate its own timestamped file name.
		showImageDialog(null,true);
	}
	
	public void seclectPicFromAlbum(){
		chosePic();
	}

	public void showImageDialog(final String photoImagePath, boolean isCrop) {
		List<String> list = new ArrayList<String>();
		list.add("相册");
		list.add("相机");
		DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {
			// Starts at 0 to match the default selection passed to the dialog. It is needed
			// because a positive-button click delivers the button constant in which, not the
			// chosen row.
			int currentIndex = 0;
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					if (currentIndex == 0) {
						chosePic();
					}else{
						openCarcme(photoImagePath);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				// A row click delivers the row index (0 or 1), which is only remembered until the
				// positive button is pressed.
				case 0:
				case 1:
					currentIndex = which;
					break;
				}
			}
		};
		DialogUtils.showSingleChoiceDialog(activity, "图片选择", list, 0, listen, listen);
	}
	

	//调出系统的图库，选择图片;
	private void chosePic() {
		try {
			Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
			// 设置文件类型
			String IMAGE_UNSPECIFIED = "image/jpg;image/png";
			innerIntent.setType(IMAGE_UNSPECIFIED);
			// Wrapping the pick intent in a chooser lets the user pick which gallery app handles
			// it.
			Intent wrapperIntent = Intent.createChooser(innerIntent, null);
			if (fragemt != null) {
				fragemt.startActivityForResult(wrapperIntent, REQ_CHOOSE);
			} else {
				activity.startActivityForResult(wrapperIntent, REQ_CHOOSE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//调用系统相机拍照
	private void openCarcme(String path) {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// For a null or empty path the name becomes the image folder plus the current millis
			// plus ".jpg", for example "<dir>1712345.jpg".
			if (path == null || "".equals(path)) {
				path = FileUtils.getImageFilesPath(activity) + System.currentTimeMillis() + ".jpg";
			}
			photeImagePath = path;
			File vFile = new File(path);
			// Creates missing parent folders so the camera can write the file. An existing file at
			// the path is removed, so the later existence check reflects the new capture only.
			if (!vFile.exists()) {
				File vDirPath = vFile.getParentFile();
				vDirPath.mkdirs();
			} else {
				if (vFile.exists()) {
					vFile.delete();
				}
			}
			// Kept in a field because the camera result intent does not carry the output location
			// back.
			cameraUri = Uri.fromFile(vFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

			if (fragemt != null) {
				fragemt.startActivityForResult(intent, REQ_CAMERA);
			} else {
				activity.startActivityForResult(intent, REQ_CAMERA);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 处理选择图片回调返回得到路径path
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 * @return
	 */
	public String dealOnActivityResultGetImagePath(int requestCode, int resultCode, Intent intent) {
		// The result stays "" unless a file is confirmed on disk.
		String result = "";
		try {
			Uri uri = null;
			File file = null;
			// The method returns "" rather than null on cancel, on an unknown request code, on a
			// missing file or on any exception.
			if (requestCode == PhotoImageUtils.REQ_CAMERA && resultCode == Activity.RESULT_OK) {
				// The camera wrote to the cameraUri set by openCarcme. The file must exist before
				// its path is returned.
				uri = cameraUri;
				if (uri != null) {
					file = new File(uri.getPath());
					if (file.exists()) {
						result = uri.getPath();
					}
				}
			} else if (requestCode == PhotoImageUtils.REQ_CHOOSE && resultCode == Activity.RESULT_OK) {
				uri = afterChosePic(intent);
				if (uri != null) {
					file = new File(uri.getPath());
					if (file.exists()) {
						// The returned path points to a timestamped copy in the app image folder,
						// not to the gallery original. It is returned only if the copy exists
						// afterwards.
						String imagePath = FileUtils.getImageFilesPath(activity) + System.currentTimeMillis()
								+ ".jpg";
						FileUtils.copyFile(uri.getPath(), imagePath);
						File file2 = new File(imagePath);
						if (file2.exists()) {
							result = imagePath;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private void afterOpenCamera() {
		try {
			// Uses the path recorded by openCarcme, so it only has meaning after a camera launch.
			File f = new File(photeImagePath);
			addImageGallery(f);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void addImageGallery(File file) {
		try {
			ContentValues values = new ContentValues();
			// Registers the file by absolute path with a fixed JPEG MIME type in external image
			// storage.
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 相册
	private Uri afterChosePic(Intent data) {
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// Asks the content provider for the DATA column of the picked item's URI.
			Cursor cursor = activity.managedQuery(data.getData(), proj, null, null, null);
			if (cursor == null) {
				Toast.makeText(activity, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
			} else {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// Only the first row is read.
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				if (path != null) {
					// The match is case-exact per suffix. "a.jpg" and "a.JPG" pass, while "a.Jpg"
					// and "a.jpeg" fail and show the format toast.
					if (path.endsWith(".png") || path.endsWith(".PNG") || path.endsWith(".jpg")
							|| path.endsWith(".JPG")) {
						File newFile = new File(path);
						Uri newFileUri = Uri.fromFile(newFile);
						return newFileUri;
					} else {
						Toast.makeText(activity, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(activity, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null covers every rejection and error path. The caller then leaves its result as "".
		return null;
	}

	/**
	 * 调用系统裁剪图片，结果保存到outPath
	 * 
	 * @param uri
	 *            图片的uri
	 */
	public void startPhotoZoom(Uri uri,String outPath,int w,int h) {
		// 调用系统剪裁图片,输出大小为w*h
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		// A fixed 1:1 ratio makes the crop box square whatever w and h are.
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", w);
		intent.putExtra("outputY", h);
		intent.putExtra("return-data", true);
		// The cropped JPEG is written to outPath, and the result arrives under REQ_CROP.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outPath)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		if (fragemt != null) {
			fragemt.startActivityForResult(intent, REQ_CROP);
		} else {
			activity.startActivityForResult(intent, REQ_CROP);
		}
	}
	
}
