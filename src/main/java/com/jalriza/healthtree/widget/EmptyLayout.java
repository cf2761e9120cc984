package com.jalriza.healthtree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalriza.healthtree.R;

/**
 * Placeholder shown over a list while it has nothing to show. setErrorType picks the state:
 * 1 network error, 2 loading, 4 hidden, 5 no data. In the error and no-data states a tap calls
 * the listener from setOnLayoutClickListener, so the caller can load again; while loading taps do
 * nothing.
 */
public class EmptyLayout extends LinearLayout {

	private static final int NETWORK_ERROR = 1;

	private static final int NETWORK_LOADING = 2;

	private static final int NODATA_ENABLE_CLICK = 5;

	private ProgressBar animProgress;

	private ImageView img;

	private TextView tv;

	private boolean clickEnable;

	private View.OnClickListener listener;

	public EmptyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = View.inflate(context, R.layout.view_error_layout, this);
		animProgress = (ProgressBar) view.findViewById(R.id.animProgress);
		img = (ImageView) view.findViewById(R.id.img_error_layout);
		tv = (TextView) view.findViewById(R.id.tv_error_layout);
		view.findViewById(R.id.pageerrLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickEnable && listener != null) {
					listener.onClick(v);
				}
			}
		});
	}

	public void setOnLayoutClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the state for type; 4 and any type not listed above hide the layout.
	 */
	public void setErrorType(int type) {
		switch (type) {
		case NETWORK_ERROR:
			showMessage(R.drawable.page_icon_network, R.string.error_view_network_error_click_to_refresh);
			break;
		case NETWORK_LOADING:
			setVisibility(View.VISIBLE);
			animProgress.setVisibility(View.VISIBLE);
			img.setVisibility(View.GONE);
			tv.setText(R.string.error_view_loading);
			clickEnable = false;
			break;
		case NODATA_ENABLE_CLICK:
			showMessage(R.drawable.page_icon_empty, R.string.error_view_no_data);
			break;
		default:
			setVisibility(View.GONE);
			clickEnable = false;
			break;
		}
	}

	private void showMessage(int iconRes, int textRes) {
		setVisibility(View.VISIBLE);
		animProgress.setVisibility(View.GONE);
		img.setVisibility(View.VISIBLE);
		img.setImageResource(iconRes);
		tv.setText(textRes);
		clickEnable = true;
	}
}
