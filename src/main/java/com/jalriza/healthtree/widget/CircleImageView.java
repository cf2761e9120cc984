package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalriza.healthtree.R;

/**
 * ImageView that shows its image cropped to the largest circle that fits inside the padding,
 * scaled to fill the circle, with an optional ring of border_width in border_color around it.
 */
public class CircleImageView extends ImageView {

	private int borderWidth;

	private int borderColor;

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Matrix shaderMatrix = new Matrix();

	/** The drawable the cached bitmap was made from. */
	private Drawable bitmapSource;

	private Bitmap bitmap;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || contentWidth <= 0 || contentHeight <= 0) {
			return;
		}
		if (drawable != bitmapSource || bitmap == null) {
			bitmap = RoundImageView.toBitmap(drawable, contentWidth, contentHeight);
			bitmapSource = drawable;
		}
		float cx = getPaddingLeft() + contentWidth / 2f;
		float cy = getPaddingTop() + contentHeight / 2f;
		float radius = Math.min(contentWidth, contentHeight) / 2f;
		float imageRadius = radius - borderWidth;

		// Centre-crop the bitmap onto the circle.
		float scale = Math.max(2 * imageRadius / bitmap.getWidth(), 2 * imageRadius / bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		bitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, imageRadius, bitmapPaint);

		if (borderWidth > 0) {
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
