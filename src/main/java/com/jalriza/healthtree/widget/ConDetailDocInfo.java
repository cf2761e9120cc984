/*
 * Displays a doctor's summary card by inflating con_detail_doc_info and filling its photo, name,
 * title, department and hospital from a map of values keyed by strings such as docName.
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

import java.util.HashMap;

public class ConDetailDocInfo extends LinearLayout {
	private CircleImageView ivDocPhoto;
	private TextView tvDocName;
	private TextView tvDocProfressional;
	private ImageView ivDocApproved;
	private TextView tvDocDepartment;
	private TextView tvDocHospital;

	public ConDetailDocInfo(Context context) {
		super(context);
		init(context);
	}

	public ConDetailDocInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View.inflate(context, R.layout.con_detail_doc_info, this);
		this.ivDocPhoto = ((CircleImageView) findViewById(R.id.ivDocPhoto));
		this.tvDocName = ((TextView) findViewById(R.id.tvDocName));
		this.tvDocProfressional = ((TextView) findViewById(R.id.tvDocProfressional));
		this.ivDocApproved = ((ImageView) findViewById(R.id.ivDocApproved));
		this.tvDocDepartment = ((TextView) findViewById(R.id.tvDocDepartment));
		this.tvDocHospital = ((TextView) findViewById(R.id.tvDocHospital));
	}

	/**
	 * Each value is cast to String, so a non-String value throws ClassCastException and a null map
	 * throws NullPointerException. A missing key passes null to setText. The docSex check tests
	 * that the key is present and its value is not null before comparing it with "0". Either
	 * branch loads docPortrait, passing the doctor drawable. ivDocApproved is bound in init but
	 * not changed here.
	 */
	public void setDoctor(HashMap<String, Object> doctor) {
		if ((doctor.containsKey("docSex")) && ((String) doctor.get("docSex")) != null && ((String) doctor.get("docSex")).equals("0")) {
			ImageUtils.loadImage(this.ivDocPhoto, (String) doctor.get("docPortrait"), R.drawable.doctor);
		} else {
			ImageUtils.loadImage(this.ivDocPhoto, (String) doctor.get("docPortrait"), R.drawable.doctor);
		}
		this.tvDocName.setText((String) doctor.get("docName"));
		this.tvDocProfressional.setText((String) doctor.get("docProfessionalTitle"));
		this.tvDocDepartment.setText((String) doctor.get("docDepartmentDetail"));
		this.tvDocHospital.setText((String) doctor.get("docHospital"));
	}
}
