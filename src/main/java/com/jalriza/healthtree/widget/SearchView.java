/*
 * Builds a one-line search bar in code: a search icon, a text field and a clear button in a
 * horizontal row. It reports typed text and search submissions to two optional listeners. Only the
 * constructor with attributes creates these children, so setSearchContent and the listeners rely
 * on a view built from layout attributes. A text watcher shows or hides the clear button and
 * forwards non-blank trimmed text. The keyboard's search action forwards the trimmed text on
 * submit.
 */
package com.jalriza.healthtree.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.DpUtils;

public class SearchView extends LinearLayout {

	private ImageView ivDelete;
	private EditText et_content;
	private ImageView ivSearch;

	/**
	 * Read from the styleable attributes with a default of true; when false, the text watcher
	 * leaves the clear button hidden.
	 */
	private boolean isDeleteButtonVisible = true;

	private OnSearchListener onSearchListener;

	private OnContentChangeListener onContentChangeListener;

	public SearchView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setPadding(20, 0, 10, 0);

		// Child order comes from the add indexes, not from call order. The delete button goes
		// first as the only child, the icon is inserted at 0 and the field at 1, giving icon,
		// field, delete.
		addDeleteBtn(context);
		addSearchImg(context);
		addSearchEditText(context);

		// Attributes are read last because they replace drawables on views that must already
		// exist.
		readAttrs(context, attrs);
	}

	public void setOnSearchListener(OnSearchListener onSearchListener) {
		this.onSearchListener = onSearchListener;
	}
	
	public void setOnContentChangeListener(OnContentChangeListener onContentChangeListener) {
		this.onContentChangeListener = onContentChangeListener;
	}

	private void readAttrs(Context context, AttributeSet attrs) {
		TypedArray types = context.obtainStyledAttributes(attrs,
				R.styleable.SearchView);

		// Positions 0, 1 and 2 of the SearchView styleable array are read as the delete drawable,
		// the search drawable and the delete-visible flag.
		Drawable deleteDrawable = types.getDrawable(0);
		if (deleteDrawable != null) {
			ivDelete.setImageDrawable(deleteDrawable);
		}

		Drawable searchImg = types.getDrawable(1);
		if (searchImg != null) {
			ivSearch.setImageDrawable(searchImg);
		}

		isDeleteButtonVisible = types.getBoolean(2, true);

		// recycle releases the TypedArray, so it must come after the last read.
		types.recycle();

	}

	private void addSearchImg(Context context) {

		ivSearch = new ImageView(context);
		LayoutParams layoutParams = new LayoutParams(DpUtils.dip2px(context, 18),DpUtils.dip2px(context, 18));
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		ivSearch.setLayoutParams(layoutParams);
		addView(ivSearch, 0);
		ivSearch.setImageDrawable(getResources().getDrawable(R.drawable.iv_home_search));
	}

	@SuppressLint("NewApi")
	private void addDeleteBtn(Context context) {

		ivDelete = new ImageView(context);
		LayoutParams layoutParams = new LayoutParams(DpUtils.dip2px(context, 18),DpUtils.dip2px(context, 18));
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		ivDelete.setLayoutParams(layoutParams);
		addView(ivDelete, getChildCount());
		ivDelete.setBackground(getResources().getDrawable(R.drawable.x_icon2));
		ivDelete.setVisibility(View.GONE);
		ivDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text also runs afterTextChanged, which for empty content hides the
				// button and does not call the content listener.
				et_content.setText("");
				v.setVisibility(View.GONE);
			}
		});
	}

	@SuppressLint("NewApi")
	private void addSearchEditText(Context context) {

		et_content = new EditText(context);
		et_content.setBackgroundColor(getResources().getColor(android.R.color.white));
		et_content.setHint(R.string.please_input_keyword);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.weight = 1;
		et_content.setLayoutParams(layoutParams);
		et_content.setSingleLine();
		et_content.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		addView(et_content, 1);

		et_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				
				// Trimmed, so text of only spaces counts as empty: it hides the clear button and
				// is not forwarded.
				String content = s.toString().trim();

				if (isDeleteButtonVisible) {
					if (content.length() > 0) {
						ivDelete.setVisibility(View.VISIBLE);
					} else {
						ivDelete.setVisibility(View.GONE);
					}
				}

				if (content.length() > 0 && onContentChangeListener != null) {
					onContentChangeListener.onContentChange(content);
				}
			}
		});
		et_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the search action is consumed, returning true even when blank text
						// is dropped; other actions return false.
						if (onSearchListener != null
								&& actionId == EditorInfo.IME_ACTION_SEARCH) {
							String content = v.getText().toString().trim();
							if (!TextUtils.isEmpty(content)) {
								onSearchListener.onSearch(content);
							}
							return true;
						}
						return false;
					}
				});

	}
	
	/**
	 * Null becomes an empty string, and the cursor goes after the last character; setting text
	 * also runs the watcher, so a non-blank value reaches the content listener.
	 */
	public void setSearchContent(String searchStr) {
		if (searchStr == null) {
			searchStr = "";
		}
		et_content.setText(searchStr);
		et_content.setSelection(searchStr.length());
	}

	public static interface OnSearchListener {
		public abstract void onSearch(String text);
	}
	
	public static interface OnContentChangeListener {
		public abstract void onContentChange(String text);
	}
}
