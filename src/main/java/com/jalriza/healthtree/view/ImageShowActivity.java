/*
 * Shows one image full screen, taking its path from the "imgPath" extra. A non-empty local file is
 * decoded at window size and its bitmap is recycled in onDestroy. Any other path goes to
 * ImageUtils.loadImage with a loading placeholder. The screen size is handed to the DragImageView.
 * A pan-and-pinch touch listener and its two static geometry helpers are also defined here.
 */
package com.jalriza.healthtree.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.velnovex.demotime.WindowHelper;
import com.jalriza.healthtree.widget.DragImageView;

import java.io.File;

/**
 * 图片layout
 */
public class ImageShowActivity extends BaseActivity {
	// 传过来的图片地址
	private String imgContent;
	int ph; // 屏幕高度
	DragImageView image;
	private BitmapDrawable currentBit;// 当前加载的图片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			imgContent = getIntent().getStringExtra("imgPath");
			// With no path there is nothing to show, so the screen closes before any window setup.
			if (imgContent == null || imgContent.equals("")) {
				finish();
				return;
			}
			// The fullscreen flag and no-title feature are set before setContentView, as Android
			// requires.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ph = dm.heightPixels;
			setContentView(R.layout.online_msg_img_show_layout);
			image = (DragImageView) findViewById(R.id.show_view);
			File file = new File(imgContent);
			// A zero-length file is treated as missing and goes to the loader instead.
			if (file.exists() && file.length() > 0) {
				image.setImageDrawable(getDrawable(imgContent));
			} else {
				ImageUtils.loadImage(image, imgContent, R.drawable.imageloading_def);
			}
			image.setmActivity(this);
			image.setScreen_H(dm.heightPixels);
			image.setScreen_W(dm.widthPixels);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the file scaled to the window size and keeps the drawable for recycling. If decoding
	 * throws, the previous currentBit is returned, which is null on the first call.
	 */
	public Drawable getDrawable(String outPath) {
		try {
			Bitmap bit = ImageUtils.getBitmapFile(outPath,
					WindowHelper.getInstance(getApplicationContext()).getWindowWidth(),
					WindowHelper.getInstance(getApplicationContext()).getWindowHeight());
			currentBit = new BitmapDrawable(getResources(), bit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentBit;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the locally decoded bitmap is tracked and recycled here.
		if (currentBit != null) {
			Bitmap bit = currentBit.getBitmap();
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
		}

	}

	/**
	 * mode 0 means idle, 1 one-finger drag and 2 two-finger pinch. startMatrix holds the image
	 * matrix at gesture start, and each move rebuilds endMatrix from it, so changes do not build
	 * up between events.
	 */
	private class MyOnTouchListener implements View.OnTouchListener {
		Matrix startMatrix = new Matrix();
		Matrix endMatrix = new Matrix();
		PointF startPoint;
		PointF midPoint;
		int mode = 0;
		float startD;
		boolean flag = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				if (flag) {
					image.setScaleType(ImageView.ScaleType.MATRIX);
					flag = false;
				}
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					finish();
					mode = 1;
					startMatrix.set(image.getImageMatrix());
					startPoint = new PointF(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mode = 2;
					startD = distance(event);
					// Pinch starts only when the fingers are more than 10 px apart, which keeps
					// the later endD / startD away from a tiny divisor.
					if (startD > 10f) {
						midPoint = mid(event);
						startMatrix.set(image.getImageMatrix());
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					mode = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == 1) {
						float ajustX = event.getX() - startPoint.x;
						float ajustY = event.getY() - startPoint.y;
						endMatrix.set(startMatrix);
						endMatrix.postTranslate(ajustX, ajustY);
					} else if (mode == 2) {
						float endD = distance(event);
						if (endD > 10f) {
							// Scale is the ratio of the current spread to the starting one.
							// Fingers moving from 100 px to 150 px apart give 1.5, applied around
							// the starting midpoint.
							float scale = endD / startD;
							endMatrix.set(startMatrix);
							endMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
						}
					}
					break;
				}
				image.setImageMatrix(endMatrix);
				Log.i("my", "w:" + image.getWidth());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

	}

	@SuppressLint("FloatMath")
	public static float distance(MotionEvent event) {
		// Reads pointers 0 and 1, so it must only get events that have two pointers. Offsets of 3
		// and 4 give 5.
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return FloatMath.sqrt(x * x + y * y);
	}

	public static PointF mid(MotionEvent event) {
		// The average of the two pointer positions is the pinch centre.
		float x = event.getX(1) + event.getX(0);
		float y = event.getY(1) + event.getY(0);
		return new PointF(x / 2, y / 2);
	}

}
