/*
 * Hosts twenty carousel items in a vertical ScrollView, steps through them automatically and
 * reports taps with each item's index. After the first layout, init takes one item height as the
 * content height divided by twenty. It jumps to an offset of twenty item heights and queues
 * message 1, which lowers the scroll offset by one item every five seconds and requeues itself.
 * scrollToNextPlace and locationTo share currentDistance as the offset they last set, and each
 * wraps it back into range when it passes an end. Attaching restarts the loop once a height is
 * known, and detaching drops all queued messages.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.domain.NewMsg;

import java.util.List;

public class MyLinearLayout extends LinearLayout {

	private static final String TAG = "CarouselLinearLayout";

	private ScrollView sv;
	private LinearLayout llTotal;
	private boolean isUserScroll = false;
	private int itemHeight;

	/**
	 * Makes the first step after a reset move five items instead of one; see scrollToNextPlace.
	 */
	private boolean isFirst = true;
	/**
	 * Item ids in order; a position in this array is the index used both in carouseItems and in
	 * the click callback.
	 */
	private int[] views = new int[] { R.id.v1, R.id.v2, R.id.v3, R.id.v4,
			R.id.v5, R.id.v6, R.id.v7, R.id.v8, R.id.v9, R.id.v10, R.id.v11,
			R.id.v12, R.id.v13, R.id.v14, R.id.v15, R.id.v16, R.id.v17,
			R.id.v18, R.id.v19, R.id.v20 };

	private CarouseItem[] carouseItems = new CarouseItem[20];

	private OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	/**
	 * Scroll offset seen at the previous poll of message 0; two equal readings 50 ms apart count
	 * as the scroll having stopped.
	 */
	private int lastY;
	/**
	 * Message 0 polls the scroll position every 50 ms until it stops changing, then snaps to an
	 * item boundary. Message 1 advances one step and schedules itself again, so auto-advance
	 * continues while the view is attached to a window.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ScrollView sv = (ScrollView) msg.obj;
			if (msg.what == 0) {
				if (lastY == sv.getScrollY()) {
					// Snap example: with itemHeight 100 and lastY 250, num is 2 and over is 50,
					// which is not above 50, so the target is 200; at 251 the target is 300.
					int num = lastY / itemHeight;
					int over = lastY % itemHeight;
					if (over > itemHeight / 2) {
						locationTo((num + 1) * itemHeight);
					} else {
						locationTo(itemHeight * num);
					}
				} else {
					lastY = sv.getScrollY();
					handler.sendMessageDelayed(
							handler.obtainMessage(0, sv), 50);
				}
			} else if (msg.what == 1) {
				scrollToNextPlace();
				handler.sendMessageDelayed(handler.obtainMessage(1), 5000);
			}
		};
	};
	/**
	 * Offset last set by scrollToNextPlace, locationTo or the first layout; the next step is
	 * measured from it rather than read from the ScrollView.
	 */
	private int currentDistance;

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyLinearLayout(Context context) {
		super(context);
		init(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// itemHeight stays 0 until the first layout pass, which starts the loop itself; removing
		// message 1 first keeps only one advance pending.
		if (itemHeight > 0) {
			handler.removeMessages(1);
			handler.sendMessageDelayed(handler.obtainMessage(1), 5000);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops both the poll and the advance messages so no scrolling runs while detached; a
		// later attach requeues message 1.
		handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.carousel_linearlayout,
				this);
		llTotal = (LinearLayout) findViewById(R.id.llTotal);
		for (int i = 0; i < views.length; i++) {
			// The casts require every id in views to be a CarouseItem in the inflated layout.
			carouseItems[i] = (CarouseItem) findViewById(views[i]);
		}
		sv = (ScrollView) findViewById(R.id.sv);
		sv.setOnTouchListener(touchListener);
		setListener();
		// The layout listener reads sv, so it is registered after sv is found.
		init();
	}

	private void init() {
		ViewTreeObserver obs = sv.getViewTreeObserver();
		obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int totalHeight = llTotal.getHeight();
				// Integer division: a content height of 2010 over twenty items gives 100 per item.
				itemHeight = totalHeight / itemTotalNum;
				// The listener removes itself so this setup runs once, not on every later layout.
				if (sv.getViewTreeObserver().isAlive()) {
					sv.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
				}
				// Starts twenty item heights down, for example 2000 for itemHeight 100, leaving
				// room to step back toward zero.
				currentDistance = (itemTotalNum + 0) * itemHeight;
				sv.scrollTo(0, currentDistance);
				handler.sendMessageDelayed(handler.obtainMessage(1), 5000);
			}
		});
	}

	public boolean onTouchEvent(MotionEvent ev) {
		ScrollView sv = (ScrollView) getChildAt(0);
		sv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		return super.onTouchEvent(ev);
	}

	/**
	 * Lowers currentDistance by one item, or by five on the first step after a reset. With
	 * itemHeight 100 and a start of 2000, the steps go to 1500, then 1400, and down to 100. When
	 * the next target would be zero or less, it jumps without animation back to 2000 and sets
	 * isFirst again.
	 */
	public void scrollToNextPlace() {
		int distance;
		if (isFirst) {
			distance = currentDistance - 5 * itemHeight;
			isFirst = false;
		} else {
			distance = currentDistance - itemHeight;
		}
		if (distance <= 0) {
			sv.scrollTo(0, itemTotalNum * itemHeight);
			currentDistance = itemTotalNum * itemHeight;
			isFirst = true;
		} else {
			sv.smoothScrollTo(0, distance);
			currentDistance = distance;
		}
	}

	private int itemTotalNum = 20;
	private int itemRealNum = 20;

	/**
	 * Moves a snapped offset into the band between itemRealNum and twice itemRealNum item heights.
	 * With itemHeight 100 and twenty items, 300 is at most 1900, so it jumps to 2300. 4100 is at
	 * least 4000, so it jumps to 2100. 2500 lies between, so it is scrolled to smoothly.
	 */
	private void locationTo(int distance) {
		if (distance <= (itemRealNum - 1) * itemHeight) {
			sv.scrollTo(0, itemRealNum * itemHeight + distance);
			currentDistance = itemRealNum * itemHeight + distance;
		} else if (distance >= itemRealNum * 2 * itemHeight) {
			sv.scrollTo(0, distance - itemRealNum * itemHeight);
			currentDistance = distance - itemRealNum * itemHeight;
		} else {
			sv.smoothScrollTo(0, distance);
			currentDistance = distance;
		}
	}

	/**
	 * Does nothing until a listener is set with setClickListener.
	 */
	private void callback(int index) {
		if (clickListener != null) {
			clickListener.click(index);
		}
	}

	/**
	 * Item vN reports index N - 1, matching its position in views.
	 */
	private void setListener() {
		findViewById(R.id.v1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(0);
			}
		});
		findViewById(R.id.v2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(1);
			}
		});
		findViewById(R.id.v3).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(2);
			}
		});
		findViewById(R.id.v4).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(3);
			}
		});
		findViewById(R.id.v5).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(4);
			}
		});
		findViewById(R.id.v6).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(5);
			}
		});
		findViewById(R.id.v7).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(6);
			}
		});
		findViewById(R.id.v8).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(7);
			}
		});
		findViewById(R.id.v9).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(8);
			}
		});
		findViewById(R.id.v10).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(9);
			}
		});
		findViewById(R.id.v11).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(10);
			}
		});
		findViewById(R.id.v12).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(11);
			}
		});
		findViewById(R.id.v13).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(12);
			}
		});
		findViewById(R.id.v14).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(13);
			}
		});
		findViewById(R.id.v15).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(14);
			}
		});
		findViewById(R.id.v16).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(15);
			}
		});
		findViewById(R.id.v17).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(16);
			}
		});
		findViewById(R.id.v18).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(17);
			}
		});
		findViewById(R.id.v19).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(18);
			}
		});
		findViewById(R.id.v20).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback(19);
			}
		});
	}

	public void update(List<NewMsg> data){
		// Null or empty data leaves every item as it was.
		if (data == null || data.size() <= 0) {
			return;
		}
		// Fills at most twenty items; with fewer entries the remaining items keep their previous
		// content, and extra entries are ignored.
		for (int i = 0; i < carouseItems.length && i < data.size(); i++) {
			carouseItems[i].fillData(data.get(i));
		}
	}

	private ClickListener clickListener;

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public interface ClickListener {
		public void click(int index);
	}
}
