/*
 * Labelled input row, with a text view as the key and an edit text as the value, inflated from one
 * layout. The two-argument constructor reads both strings from XML and fills them in. The getters
 * expose the children so that callers can read or change what the user typed.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;

public class CustomPersonalCompile extends RelativeLayout {
	private TextView tvPerson;
	private EditText etPerson;
	private String textKey;
	private String textValue;

	private void setTextValue(String textValue2) {
		etPerson.setText(textValue2);
	}

	private void setTextKey(String textKey2) {
		tvPerson.setText(textKey2);
	}

	public CustomPersonalCompile(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public CustomPersonalCompile(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		// There is no try block here, so an exception while reading the attributes propagates out
		// of the constructor.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.CustomPersonalCompile);
		textKey = typedArray.getString(0);
		textValue = typedArray.getString(1);
		// Recycled before the setters run; both strings are already held in fields by then.
		typedArray.recycle();

		setTextKey(textKey);
		setTextValue(textValue);
	}

	public CustomPersonalCompile(Context context) {
		super(context);
		initView(context);

	}

	private void initView(Context context) {
		View.inflate(context, R.layout.custom_personal_compile, this);
		tvPerson = (TextView) findViewById(R.id.custom_tv_person);
		etPerson = (EditText) findViewById(R.id.custom_et_person);
	}

	public TextView getTvPerson() {
		return tvPerson;
	}

	public void setTvPerson(TextView tvPerson) {
		// Only the field is swapped; the inflated TextView stays in the layout, and later access
		// through this field reaches the new reference.
		this.tvPerson = tvPerson;
	}

	public EditText getEtPerson() {
		return etPerson;
	}

	public void setEtPerson(EditText etPerson) {
		this.etPerson = etPerson;
	}

}
