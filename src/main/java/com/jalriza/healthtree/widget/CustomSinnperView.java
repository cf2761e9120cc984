/*
 * Button that works as a drop-down selector. It shows the current label with a triangle drawn to
 * its right, and a click opens a popup list of labels beneath it. Choices are held in selectData
 * as key to label. setAdapterData fills that map and the list adapter, then resolves the shown
 * text through setTopText and setCurrentValue, which keep currentKey and currentLable in step. The
 * popup is built lazily on a click and dropped whenever the data changes; a picked item updates
 * the button and then notifies the registered listener.
 */
package com.jalriza.healthtree.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomSinnperView extends Button {
	private CustomSinnperView topButton;
	private ArrowView arrow;
	protected PopupWindow popup = null;
	protected CornerListView mListView;
	/**
	 * Maps each key to its displayed label. The list shows the labels, and a pick is turned back
	 * into a key by looking up its label.
	 */
	private HashMap<String, String> selectData = new HashMap<String, String>();
	private OnItemSeletedListener changListener;
	private String currentLable = "";
	private String currentKey = "";
	private String def_value;
	/**
	 * Each new ArrowView reads this value when it is constructed, so a change only affects arrows
	 * created afterwards.
	 */
	private int color_id = Color.parseColor("#666666");
	private Context mContext;
	private ArrayAdapter<String> adapter;

	public HashMap<String, String> getSelectData() {
		return selectData;
	}

	public void setSanBg(int c_color) {
		// The color has to be stored before the new arrow is built, because ArrowView reads
		// color_id in its constructor. The new triangle then replaces the old one on the right.
		this.color_id = c_color;
		arrow = new ArrowView(mContext, null, topButton);
		topButton.setCompoundDrawables(null, null, arrow.getDrawable(), null);
	}

	@SuppressLint({ "NewApi", "Recycle" })
	public CustomSinnperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// topButton is this view itself; the listeners and the popup refer to it through this
		// field.
		topButton = this;
		initView(mContext);
	}

	public void setSelectData(HashMap<String, String> selectData) {
		this.selectData = selectData;
	}

	private void initView(final Context c) {
		// These padding values are raw pixels and are not scaled for screen density.
		this.setPadding(10, 0, 10, 0);

		arrow = new ArrowView(c, null, topButton);
		// setCompoundDrawables uses the drawable's own bounds, which ArrowView sets to the arrow's
		// size.
		topButton.setCompoundDrawables(null, null, arrow.getDrawable(), null);

		topButton.setGravity(android.view.Gravity.CENTER_VERTICAL);

		topButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Every click goes through initPopupWindow, which reuses the popup until the data
				// changes.
				initPopupWindow(c);
			}

		});

		// listView初始化
		mListView = new CornerListView(c);

		mListView.setBackgroundResource(R.drawable.shape_bg_listview);

		// A transparent cache color hint lets the list's drawable background show while it
		// scrolls.
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				// The adapter holds strings, so the item is the label itself, and the button text
				// is updated before the popup closes.
				String value = (String) arg0.getItemAtPosition(pos);
				topButton.setText(value);
				dismiss();
				String key = MethodUtils.getMapKeyByValue(selectData, value);
				// setCurrentValue repeats the lookup and updates currentKey and currentLable. The
				// listener then receives the label first and the key second.
				setCurrentValue(value);
				if (changListener != null)
					changListener.onItemSeleted(arg0, arg1, pos, id, value, key);

			}
		});

		setBackgroundColor(Color.parseColor("#d0d0d0"));
	}

	public String getCurrentLable() {
		return currentLable;
	}

	public void setCurrentLable(String currentLable) {
		this.currentLable = currentLable;
	}

	/**
	 * Resolves a label to its key. If the key is found, the key, the label and the button text all
	 * follow the given label. If it is not found and the map has entries, the first entry in
	 * iteration order is used instead; with the LinkedHashMap built by setAdapterData, that is the
	 * first row added. If the map is empty, only the button text changes, and the stored key and
	 * label keep their old values.
	 */
	public void setCurrentValue(String lable) {
		String key = MethodUtils.getMapKeyByValue(selectData, lable);

		if (key == null || key.equals("")) {
			Iterator<Map.Entry<String, String>> it = selectData.entrySet()
					.iterator();
			if (it.hasNext()) {
				Map.Entry<String, String> row = it.next();
				String key_ = row.getKey();
				String lable_ = row.getValue();
				setCurrentKey(key_);
				setCurrentLable(lable_);
				topButton.setText(lable_);
			} else {
				topButton.setText(lable);
			}

		} else {
			setCurrentKey(key);
			setCurrentLable(lable);
			topButton.setText(lable);
		}

		// def_value always keeps the requested label, even when a fallback entry is the one shown.
		def_value = lable;
	}

	public String getCurrentKey() {
		return currentKey;
	}

	public void setCurrentKey(String currentKey) {
		this.currentKey = currentKey;
	}

	public int getListViewTrueHeight(ListView listView) {
		// The total is the sum of each item measured with unspecified size specs, plus the
		// dividers between items and the list padding. It returns 50 when there is no list or no
		// adapter.
		int listViewHeight = 50;
		if (listView != null) {
			ListAdapter listadapter = listView.getAdapter();
			if (listadapter != null) {

				int totalHeight = 0;
				for (int i = 0; i < listadapter.getCount(); i++) {
					View listItem = listadapter
							.getView(i, null, listView);
					listItem.measure(0, 0); // 计算子项View 的宽高
					totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
				}

				// For example, 3 items of 40px with a 1px divider give 120 + 2, plus the list's
				// top and bottom padding.
				listViewHeight = totalHeight
						+ (listView.getDividerHeight() * (listadapter.getCount() - 1))
						+ listView.getPaddingBottom() + listView.getPaddingTop();
			}

		}
		return listViewHeight;
	}

	@SuppressLint("NewApi")
	protected void initPopupWindow(Context context) {

		try {
			// The popup is built only once and reused until setAdapterData sets it back to null.
			// Its width and height are therefore taken at the first click after the data changed.
			if (popup == null) {
				popup = new PopupWindow(mContext);

				popup.setWidth(topButton.getWidth());
				// A background drawable is set so that, together with setOutsideTouchable, a touch
				// outside the popup can close it.
				popup.setBackgroundDrawable(new BitmapDrawable());
				popup.setFocusable(true);
				int popupH = getListViewTrueHeight(mListView);
				// The height is capped at 400 pixels. For example, 12 items of 40 pixels measure
				// 480 plus dividers, so the popup is clipped to 400 and the list scrolls.
				if (popupH >= 400) {
					popupH = 400;
				}

				popup.setHeight(popupH);
				popup.setOutsideTouchable(true);
				popup.setContentView(mListView);
			}
			// An empty data map never opens the popup, and a click while the popup is already open
			// does not show it twice.
			if (selectData.size() > 0 && !popup.isShowing()) {
				popup.showAsDropDown(topButton);
			}
		} catch (Exception e) {
			// Any failure while building or showing the popup is only logged, so a click can end
			// without visible effect.
			e.printStackTrace();
		}

	}

	protected void dismiss() {
		// This assumes the popup exists; it is called only from an item click, which needs a popup
		// that is shown.
		if (popup.isShowing())
			popup.dismiss();
	}

	/**
	 * 设置显示文本
	 * 
	 * @method setTopText
	 * @param lableValue
	 * @return void
	 */
	public void setTopText(String lableValue) {
		setCurrentValue(lableValue);
	}

	/**
	 * 通过adapter设置显示文本
	 * 
	 * @method setTopText
	 * @param adapter
	 * @param lableValue
	 * @return void
	 */
	public void setTopText(ListAdapter adapter, String lableValue) {
		ListAdapter mAdapter = adapter;
		String text = topButton.getText().toString();
		// Priority is a non-empty lableValue, then the current button text, then the adapter's
		// first item. The last case applies only when the adapter holds at least one item.
		if (lableValue != null && !lableValue.equals("")) {
			text = lableValue;
		} else if (text.equals("") && mAdapter.getCount() > 0) {
			text = (String) mAdapter.getItem(0);
		}
		// setCurrentValue maps the chosen text to its key, or falls back to the first entry when
		// the text is not a known label.
		this.setCurrentValue(text);
	}

	/**
	 * 
	 * @method:setAdapterData
	 * @des:设置数据
	 * @param data
	 * @param lable
	 * @param value
	 *            void
	 */
	public void setAdapterData(List<HashMap<String, Object>> data,
			String lable, String value) {
		// A null or empty list leaves the current data, adapter and text untouched.
		if (data != null && data.size() > 0) {
			// LinkedHashMap keeps the rows in list order. That order sets both the order of the
			// drop-down and the fallback entry chosen by setCurrentValue.
			HashMap<String, String> sData = new LinkedHashMap<String, String>();

			for (int i = 0; i < data.size(); i++) {
				HashMap<String, Object> row = data.get(i);
				// Both fields are read with "" passed as the default.
				String lable_ = MethodUtils.getValueFormMap(lable, "", row);
				String value_ = MethodUtils.getValueFormMap(value, "", row);

				// A row is kept when either field is non-empty. The map is keyed by the value
				// field, so a repeated value keeps its first position but takes the later label:
				// rows (a,X), (b,Y), (a,Z) give a→Z, b→Y.
				if (!lable_.equals("") || !value_.equals("")) {
					sData.put(value_, lable_);
				}
			}
			setAdapterData(sData);
		}
	}

	/**
	 * 
	 * @method:setAdapterData
	 * @des:设置数据
	 * @param data
	 * @param lableValue
	 *            void
	 */
	public void setAdapterData(HashMap<String, String> data, String lableValue) {
		if (mListView == null) {
			throw new NullPointerException("Listview null");
		}

		// The caller's map itself is kept, not a copy. Later changes to it alter key lookups, but
		// not the adapter list already built from it.
		selectData = data;

		if (selectData == null) {
			selectData = new HashMap<String, String>();
		}

		// The adapter list is built from the map's values, which are the labels.
		List<String> list = MethodUtils.getMapValues(selectData);
		adapter = new ArrayAdapter<String>(mContext,
				R.layout.frame_title_sinnper_item, list);
		mListView.setAdapter(adapter);

		// When lableValue is null or empty, setTopText keeps the current button text, or takes the
		// first label when the button is blank.
		setTopText(adapter, lableValue);

		// Dropping the popup makes the next click rebuild it, with a height measured for the new
		// items.
		popup = null;

	}

	public void setAdapterData(HashMap<String, String> data) {
		setAdapterData(data, null);

	}

	/**
	 * Called after a pick with the label shown and the key found for it, in that order.
	 */
	public interface OnItemSeletedListener {
		abstract void onItemSeleted(AdapterView<?> arg0, View arg1, int pos,
				long id, String label, String value);

	}

	public void setOnItemSeletedListener(OnItemSeletedListener changL) {
		this.changListener = changL;
	}

	/**
	 * Serves only as a holder for a triangle ShapeDrawable and is not added to any layout here.
	 * width and height come from dimension resources and are read when each instance is built.
	 */
	@SuppressLint("WrongCall")
	protected final class ArrowView extends View {
		protected ShapeDrawable shape;

		private int width = getResources()
				.getDimensionPixelSize(R.dimen.san_w);
		private int height = getResources().getDimensionPixelSize(
				R.dimen.san_h);

		public ArrowView(Context context, AttributeSet attrs,
				View anchor) {
			super(context, attrs);

			// 绘制下拉三角
			Path path = new Path();
			// The path runs along the top edge and down to the bottom middle, which gives a
			// downward-pointing triangle. For a 20 by 10 arrow, its corners are (0,0), (20,0) and
			// (10,10).
			path.moveTo(0, 0);
			path.lineTo(width, 0);
			path.lineTo(width / 2, height);
			path.lineTo(0, 0);

			shape = new ShapeDrawable(new PathShape(path, width, height));
			shape.getPaint().setColor(color_id);
			// The bounds must be set here, because the button attaches the drawable with
			// setCompoundDrawables, which uses the existing bounds.
			shape.setBounds(0, 0, width, height);
		}

		public void setColor(int color) {
			shape.getPaint().setColor(color);
		}

		protected Drawable getDrawable() {
			Canvas canvas = new Canvas();
			shape.draw(canvas);
			onDraw(canvas);
			// Returns the ShapeDrawable itself, so a later setColor on this ArrowView changes the
			// paint of the same drawable the button holds.
			return shape;
		}

	}

	// 自定义listview，添加圆角
	private final class CornerListView extends ListView {

		public CornerListView(Context context) {
			super(context);
		}

		public CornerListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CornerListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Picks a selector that matches the touched row's position, so the press highlight follows
		 * the rounded corners. A single row gets all corners rounded, the first row the top ones,
		 * the last row the bottom ones, and middle rows none. Touches between rows keep the
		 * current selector, and every event still goes on to the ListView, so interception does
		 * not change.
		 */
		public boolean onInterceptTouchEvent(MotionEvent ev) {

			int action = ev.getAction(), x = (int) ev.getX(), y = (int) ev
					.getY();
			int itemnum = pointToPosition(x, y);
			if (itemnum == AdapterView.INVALID_POSITION)
				return super.onInterceptTouchEvent(ev);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (itemnum == 0) {
					if (itemnum == (getAdapter().getCount() - 1)) {
						setSelector(R.drawable.app_list_corner_round);
					} else {
						setSelector(R.drawable.app_list_corner_round_top);
					}

				} else if (itemnum == (getAdapter().getCount() - 1))
					setSelector(R.drawable.app_list_corner_round_bottom);
				else
					setSelector(R.drawable.app_list_corner_shape);
				break;
			}

			return super.onInterceptTouchEvent(ev);
		}
	}
}
