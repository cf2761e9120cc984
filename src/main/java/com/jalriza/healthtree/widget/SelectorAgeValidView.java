/*
 * Popup that lets the user pick an age in years (1 to 150) or months (1 to 12) and reports the
 * choice together with its unit. The constructor turns the incoming age string into a zero-based
 * index, builds the list for the given unit, and highlights both that row and the matching unit
 * button. The year and month buttons refill the one shared mAgeList in place and reset the
 * selection to the first row. Tapping a row or cancel reports the mAgeList entry at currentIndex
 * plus mType to the listener, then plays the out-animation, whose end queues a message that
 * dismisses the window.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;

import java.util.ArrayList;

//选择年龄的对话框
public class SelectorAgeValidView extends PopupWindow implements
		View.OnClickListener, Animation.AnimationListener {

	private Context mContext;

	private RelativeLayout mMain;

	private RelativeLayout cancelBtn;
	private ListView mListView;
	private AgesAdapter mAdapter;
	private LinearLayout mMain_layout;
	private Animation mIn_PopupwindAnimation;
	private Animation mOut_PopupwindAnimation;
	private ValueChangeListener valueChangeListener;
	private int currentIndex;
	/**
	 * Single backing list for both units; it is cleared and refilled rather than replaced, so the
	 * adapter always reads whichever unit is current.
	 */
	private ArrayList<String> mAgeList = new ArrayList<String>();
	private TextView mAgeBt;
	private TextView mMousBt;
	/**
	 * Unit that is shown and reported, either "岁" for years or "月" for months; the constructor
	 * overwrites this default with its type argument.
	 */
	private String mType = "岁";
	private String currentIndexType;

	@Override
	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		super.setOnDismissListener(onDismissListener);
	}

	/** 中途作为消失延迟Handler **/
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				dismiss();
				break;
			}
		}
	};

	/**
	 * 选择年龄
	 * 
	 * @param context
	 * @param type
	 * @param age
	 */
	public SelectorAgeValidView(Context context, String type, String age) {
		super(context);
		this.mType = type;
		this.mContext = context;
		setWidth(WindowManager.LayoutParams.FILL_PARENT);

		setHeight(WindowManager.LayoutParams.FILL_PARENT);

		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new BitmapDrawable());
		// 设置点击外部消失
		this.setFocusable(true);

		this.setOutsideTouchable(false);

		mIn_PopupwindAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.in_popupwind);
		mOut_PopupwindAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.out_popupwindow);
		// Ages are 1-based and rows 0-based, so age "3" selects row 2. A non-numeric age makes
		// Integer.parseInt throw NumberFormatException, and an empty or null age leaves
		// currentIndex at 0. Both branches compute the index the same way.
		if ("月".equals(type)) {
			if (!TextUtils.isEmpty(age)) {
				currentIndex = Integer.parseInt(age) - 1;
			}
		} else if ("岁".equals(type)) {
			if (!TextUtils.isEmpty(age)) {
				currentIndex = Integer.parseInt(age) - 1;
			}
		}
		initView();
		setListener();
		// Must come after initView, which assigns mAgeBt and mMousBt; a type other than the two
		// units leaves both button colors as inflated.
		if ("月".equals(type)) {
			mAgeBt.setTextColor(mContext.getResources().getColor(R.color.black));
			mMousBt.setTextColor(mContext.getResources().getColor(R.color.shs_blue));
		} else if ("岁".equals(type)) {
			mAgeBt.setTextColor(mContext.getResources().getColor(R.color.shs_blue));
			mMousBt.setTextColor(mContext.getResources().getColor(R.color.black));
		}
	}

	private void initView() {
		findView();
		setContentView(mMain);
	}

	private void findView() {
		mMain = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.select_age_mouth_valid_layout, null);

		mMain_layout = (LinearLayout) mMain.findViewById(R.id.main_layout);

		cancelBtn = (RelativeLayout) mMain
				.findViewById(R.id.select_numofrooms_cancel);
		mListView = (ListView) mMain.findViewById(R.id.select_rooms_listview);
		mAgeBt = (TextView) mMain.findViewById(R.id.year);
		mMousBt = (TextView) mMain.findViewById(R.id.mouth);
		// This fills the list for the current type. setSelected then runs before setAdapter, so the
		// first draw already highlights currentIndex.
		fillDataToView();
		mAdapter = new AgesAdapter();
		mAdapter.setSelected(currentIndex);
		mListView.setAdapter(mAdapter);
	}

	private void fillDataToView() {
		// Any mType other than "月" gets the year list. For months, an index past the end falls
		// back to the first row: age "15" gives index 14, which is at least 12, so row 0 is used.
		if ("月".equals(mType)) {
			getMousList();
			if (currentIndex >= mAgeList.size()) {
				currentIndex = 0;
			}
		} else {
			getAgeList();
		}
		
	}
	
	// 获得 ListView控件
	public ListView getListView(){
		return mListView;
	}
	// 获得 年按钮控件
	public TextView getTextViewAge(){
		return mAgeBt;
	}
	// 获得 月按钮控件
	public TextView getTextViewMous(){
		return mMousBt;
	}
	// 当前选择的索引
	public int getCurrentIndex(){
		return currentIndex;
	}
	
	//获得岁数集合
	private ArrayList<String> getAgeList() {
		// Fills "1" through "150" and returns the shared list itself.
		mAgeList.clear();
		for (int i = 1; i < 151; i++) {
			mAgeList.add("" + i);
		}
		return mAgeList;
	}
	//获得月份集合
	private ArrayList<String> getMousList() {
		mAgeList.clear();
		// Fills "1" through "12" into the same shared list.
		for (int i = 1; i < 13; i++) {
			mAgeList.add("" + i);
		}
		return mAgeList;
	}

	private void setListener() {
		mOut_PopupwindAnimation.setAnimationListener(this);
		cancelBtn.setOnClickListener(this);
		mAgeBt.setOnClickListener(this);
		mMousBt.setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				currentIndex = position;
				mAdapter.setSelected(position);
				mAdapter.notifyDataSetChanged();
				if (valueChangeListener != null) {
					valueChangeListener.numOfAges(mAgeList.get(currentIndex),
							mType);
				}
				dismissAnimation();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_numofrooms_cancel:
			// Cancel also reports the currently highlighted value and unit before closing, just as
			// a row tap does.
			if (valueChangeListener != null) {
				valueChangeListener.numOfAges(mAgeList.get(currentIndex),
						mType);
			}
			dismissAnimation();
			break;
		case R.id.year:
			// 切换到按岁选择
			getAgeList();
			mType = "岁";
			mAgeBt.setTextColor(mContext.getResources().getColor(
					R.color.shs_blue));
			mMousBt.setTextColor(mContext.getResources().getColor(
					R.color.black));
			currentIndex = 0;
			mAdapter.setSelected(currentIndex);
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.mouth:
			// 切换到按月选择
			mType = "月";
			getMousList();
			mAgeBt.setTextColor(mContext.getResources().getColor(
					R.color.black));
			mMousBt.setTextColor(mContext.getResources().getColor(
					R.color.shs_blue));
			currentIndex = 0;
			mAdapter.setSelected(currentIndex);
			mAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * 显示，带有动画
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// 显示动画
		mMain_layout.startAnimation(mIn_PopupwindAnimation);
	}

	/**
	 * 消失，带有动画
	 */
	public void dismissAnimation() {

		mMain_layout.startAnimation(mOut_PopupwindAnimation);

	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}

	/**
	 * 对外的监听接口方法
	 * 
	 * @param l
	 */
	public void setValueChangeListener(ValueChangeListener l) {
		valueChangeListener = l;
	}

	public interface ValueChangeListener {
		public void numOfAges(String ages, String type);
	}

	class AgesAdapter extends BaseAdapter {
		/**
		 * Highlighted row, kept in step with currentIndex because every change to currentIndex is
		 * followed by setSelected.
		 */
		int selectedIndex;

		public void setSelected(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		@Override
		public int getCount() {
			return mAgeList != null && mAgeList.size() > 0 ? mAgeList.size()
					: 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.num_ages_item, null);
				viewHolder = new ViewHolder();
				viewHolder.numOfAge = (TextView) convertView
						.findViewById(R.id.ages_num);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.numOfAge.setText(mAgeList.get(position));
			// Both colors are set explicitly, since a recycled row would otherwise keep its
			// previous highlight.
			if (selectedIndex == position) {
				viewHolder.numOfAge.setTextColor(mContext.getResources()
						.getColor(R.color.shs_blue));
			} else {
				viewHolder.numOfAge.setTextColor(mContext.getResources()
						.getColor(R.color.black));
			}

			return convertView;
		}

		public class ViewHolder {
			TextView numOfAge;
		}

	}

}
