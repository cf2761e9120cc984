package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.jalriza.healthtree.R;

/**
 * ImageView that clips its image, scaled to fill the view, either to a circle (type 0) or to a
 * rectangle with corners of borderRadius (type 1, the default; 10dp unless set).
 */
public class RoundImageView extends ImageView {

	private static final int TYPE_CIRCLE = 0;

	private static final int TYPE_ROUND = 1;

	private int type;

	private int borderRadius;

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Matrix shaderMatrix = new Matrix();

	private final RectF rect = new RectF();

	/** The drawable the cached bitmap was made from. */
	private Drawable bitmapSource;

	private Bitmap bitmap;

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int defaultRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				context.getResources().getDisplayMetrics());
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		borderRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_borderRadius, defaultRadius);
		type = a.getInt(R.styleable.RoundImageView_type, TYPE_ROUND);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth();
		int height = getHeight();
		if (drawable == null || width <= 0 || height <= 0) {
			return;
		}
		if (drawable != bitmapSource || bitmap == null) {
			bitmap = toBitmap(drawable, width, height);
			bitmapSource = drawable;
		}
		if (type == TYPE_CIRCLE) {
			int size = Math.min(width, height);
			rect.set((width - size) / 2f, (height - size) / 2f, (width + size) / 2f, (height + size) / 2f);
		} else {
			rect.set(0, 0, width, height);
		}

		// Centre-crop the bitmap onto the clip shape.
		float scale = Math.max(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(rect.centerX() - bitmap.getWidth() * scale / 2f,
				rect.centerY() - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		bitmapPaint.setShader(shader);

		if (type == TYPE_CIRCLE) {
			canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2f, bitmapPaint);
		} else {
			canvas.drawRoundRect(rect, borderRadius, borderRadius, bitmapPaint);
		}
	}

	/**
	 * Returns the bitmap of a BitmapDrawable, or draws any other drawable into a new bitmap of its
	 * own size (the view's size when it has none, as a colour does). CircleImageView uses it too.
	 */
	static Bitmap toBitmap(Drawable drawable, int fallbackWidth, int fallbackHeight) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallbackWidth;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallbackHeight;
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return result;
	}
}
