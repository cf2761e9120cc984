package com.jalriza.healthtree.widget.listview;

import android.content.Context;
import android.util.AttributeSet;

import com.jalriza.healthtree.widget.xlistview.XListView;

/**
 * The article list of the health-info pages: an XListView, with the same refresh and load-more
 * calls and the same IXListViewListener.
 */
public class SearchListView extends XListView {

	public SearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
