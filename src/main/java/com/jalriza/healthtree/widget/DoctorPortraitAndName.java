/*
 * Shows a doctor's round portrait and name. Both constructors inflate the same layout and find the
 * two children. setDoctorName sets the text, and setDoctorPhoto hands the short URL to ImageUtils
 * together with a default doctor drawable.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.ImageUtils;

public class DoctorPortraitAndName extends LinearLayout {

	private TextView tvName;
	private ImageView ivPortrait;
	
	public DoctorPortraitAndName(Context context) {
		super(context);
		init(context);
	}

	public DoctorPortraitAndName(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View.inflate(context, R.layout.widget_doctor_portrait_and_name, this);
		// The cast requires the layout's ivPortrait to be a CircleImageView, even though the field
		// stores it as a plain ImageView.
		ivPortrait = (CircleImageView) findViewById(R.id.ivPortrait);
		tvName = (TextView) findViewById(R.id.tvName);
	}
	
	public void setDoctorName(String text) {
		tvName.setText(text);
	}
	
	public void setDoctorPhoto(String shortUrl) {
		// The URL is passed on as given, and R.drawable.doctor goes to the loader as its drawable
		// argument.
		ImageUtils.loadImage(ivPortrait, shortUrl, R.drawable.doctor);
	}
}
