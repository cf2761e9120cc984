/*
 * Shows a full-screen popup listing Favorable coupons and reports the one the user taps. The
 * constructor sizes the window, loads the in and out animations, inflates the layout and wires
 * listeners, and showAtLocation plays the in-animation on the inner layout. Picking a row or
 * pressing cancel starts the out-animation. Its end callback queues a message whose handler calls
 * dismiss, so the window closes only after the slide-out finishes. The item listener reads
 * roomsData by position, so the list passed in must not change while the popup is open.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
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
import com.jalriza.healthtree.domain.Favorable;

import java.util.List;

// 选择优惠券对话框
public class SelectDiscountView extends PopupWindow implements
		View.OnClickListener, Animation.AnimationListener {

	private Context mContext;

	private RelativeLayout mMain;

	private RelativeLayout cancelBtn;
	private ListView numOfRoomsListView;
	private RoomsAdapter roomsAdapter;
	private LinearLayout mMain_layout;
	private Animation mIn_PopupwindAnimation;
	private Animation mOut_PopupwindAnimation;
	private ValueChangeListener valueChangeListener;
	private int currentIndex;
	private List<Favorable> roomsData;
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
	 * 选择优惠券
	 * 
	 * @param context
	 * @param roomsData
	 *            优惠券列表
	 */
	public SelectDiscountView(Context context, List<Favorable> roomsData) {
		super(context);

		this.mContext = context;
		this.roomsData = roomsData;
		setWidth(WindowManager.LayoutParams.FILL_PARENT);

		setHeight(WindowManager.LayoutParams.FILL_PARENT);

		setOutsideTouchable(false);

		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new BitmapDrawable());
		// 设置点击外部消失
		this.setFocusable(true);
		mIn_PopupwindAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.in_popupwind);
		mOut_PopupwindAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.out_popupwindow);
		// initView must run before setListener, because setListener attaches listeners to the
		// views that findView creates; in the other order cancelBtn and the list view would still
		// be null.
		initView();
		setListener();
	}

	private void initView() {
		findView();
		setContentView(mMain);
	}

	private void findView() {

		mMain = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.select_discount_layout, null);

		mMain_layout = (LinearLayout) mMain.findViewById(R.id.main_layout);

		cancelBtn = (RelativeLayout) mMain
				.findViewById(R.id.select_numofrooms_cancel);
		numOfRoomsListView = (ListView) mMain
				.findViewById(R.id.select_rooms_listview);

		roomsAdapter = new RoomsAdapter();
		numOfRoomsListView.setAdapter(roomsAdapter);
	}

	private void setListener() {
		mOut_PopupwindAnimation.setAnimationListener(this);
		cancelBtn.setOnClickListener(this);
		numOfRoomsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Order matters: store the index, repaint the highlight, report fee, title and
				// coupon id of that same Favorable to the listener if one is set, then animate
				// out; with no listener a tap only closes the popup.
				currentIndex = position;
				roomsAdapter.setSelected(position);
				roomsAdapter.notifyDataSetChanged();
				if (valueChangeListener != null) {
					valueChangeListener.numOf(roomsData.get(currentIndex)
							.getFee(), roomsData.get(currentIndex).getTitle(),
							roomsData.get(currentIndex).getCouponId());
				}
				dismissAnimation();
			}
		});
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

		// Does not dismiss by itself: the out-animation's listener, set in setListener, leads to
		// onAnimationEnd, which asks mHandler to dismiss.
		mMain_layout.startAnimation(mOut_PopupwindAnimation);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_numofrooms_cancel:
			dismissAnimation();
			break;
		}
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
		public void numOf(String coupon, String title, String couponId);

	}

	/**
	 * 优惠券列表的适配器
	 * 
	 */
	class RoomsAdapter extends BaseAdapter {
		/**
		 * Position of the highlighted row; it starts at 0, so the first coupon is drawn as
		 * selected before any tap.
		 */
		int selectedIndex;

		public void setSelected(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		@Override
		public int getCount() {
			// Returns 0 for a null or empty list, so getView is never asked for a row when there
			// is no data.
			return roomsData != null && roomsData.size() > 0 ? roomsData.size()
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
			// Recycles row views: a new row is inflated only when the ListView has none to reuse,
			// and the ViewHolder cached in its tag avoids repeating findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.view_select_yh, null);
				viewHolder = new ViewHolder();
				viewHolder.numOf = (TextView) convertView
						.findViewById(R.id.ages_num);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();

			}
			// A fee of exactly "0" shows only the title; any other fee is put directly in front of
			// the title with no separator, e.g. fee "5" and title "off" give "5off".
			if ("0".equals(roomsData.get(position).getFee())) {
				viewHolder.numOf.setText(roomsData.get(position).getTitle());
			} else {
				viewHolder.numOf.setText(roomsData.get(position).getFee()
						+ roomsData.get(position).getTitle());
			}
			// Color is set in both branches because a recycled row keeps the color of the position
			// it showed before.
			if (selectedIndex == position) {
				viewHolder.numOf.setTextColor(mContext.getResources().getColor(
						R.color.shs_blue));
			} else {
				viewHolder.numOf.setTextColor(mContext.getResources().getColor(
						R.color.black));
			}

			return convertView;
		}

		public class ViewHolder {
			TextView numOf;
		}

	}

}
