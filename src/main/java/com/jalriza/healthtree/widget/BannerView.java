/*
 * Shows an endlessly cycling image banner with a bottom strip that holds the current item's title
 * and one dot per item, and opens an article screen when an image is tapped. setData reads the
 * item count and list from a map, rebuilds the strip, then rebuilds the pager adapter, which maps
 * each page position to an item by position modulo count. A single Runnable advances the pager one
 * page every BANNER_DELAY_MILLIS. pause, resume, setData and the inner pager's touch handling
 * cancel and repost it so that only one advance stays pending. onPageSelected keeps the title and
 * dots in step with the visible page.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.view.ArticleDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BannerView extends FrameLayout implements ViewPager.OnPageChangeListener {
	public static final int BANNER_DELAY_MILLIS = 3000; // 轮显间隔时间
	private static final String TAG = "BannerView";

	private ViewPager mViewPager; // 轮显显示效果
	private RelativeLayout mRelativeLayout; // 描述和点布局容器
	private TextView tvDesc; // 描述
	private int mCurrentPointIndex; // 当前选中的点
	private HashMap<String, Object> bannerViewMap;
	private ArrayList<HashMap<String, Object>> bannerViewList;
	/**
	 * Number of banner items. It stays 0 until setData sees a non-empty count string, and it
	 * chooses between the placeholder page, a single page and endless paging.
	 */
	private int count;
	private String falg;
	private Context ctx;
	/**
	 * Index into bannerViewList of the last selected page, updated only when there are at least
	 * two items.
	 */
	private int position;

	public BannerView(Context context) {
		super(context);
		init(context);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Shared by all three constructors. The pager is added first and the strip second, so the
	 * strip draws over the bottom of the images.
	 */
	void init(final Context ctx) {
		this.ctx = ctx;
		setBackgroundResource(R.drawable.health_counse_default_bg);

		// Viewpager
		mViewPager = new InnerViewPager(getContext());
		addView(mViewPager);

		// 底部容器
		mRelativeLayout = new RelativeLayout(getContext());
		mRelativeLayout.setBackgroundResource(R.drawable.healthsaid_shadow);
		mRelativeLayout.setPadding(15, 0, 15, 0);
		// The strip is full width, 100 pixels tall and anchored to the bottom; these sizes and the
		// 15 padding are raw pixels, not dp.
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, 100,
				Gravity.BOTTOM);
		addView(mRelativeLayout, params);
	}

	public void setData(HashMap<String, Object> bannerViewMap) {
		this.bannerViewMap = bannerViewMap;

		// A non-numeric count string makes parseInt throw NumberFormatException; an empty one
		// leaves count at its previous value.
		String countStr = (String) bannerViewMap.get("count");
		if (!TextUtils.isEmpty(countStr)) {
			count = Integer.parseInt(countStr);
		}

		bannerViewList = (ArrayList<HashMap<String, Object>>) bannerViewMap
				.get("list");

		if (count == 0) {
			mRelativeLayout.setVisibility(View.GONE);
		} else {
			mRelativeLayout.setVisibility(View.VISIBLE);
		}
		// The strip is rebuilt before the pager because initViewPager writes the first title into
		// tvDesc, which initDesc creates.
		initDescAndPoint();
		initViewPager();
	}

	/**
	 * 页面不可见，取消轮显
	 */
	public void pause() {
		mViewPager.removeCallbacks(task);
	}

	/**
	 * 页面可见，重新轮显
	 */
	public void resume() {
		mViewPager.removeCallbacks(task); // 先取消，再开启
		mViewPager.postDelayed(task, BANNER_DELAY_MILLIS);
	}

	Runnable task = new Runnable() {
		@Override
		public void run() {
			if (mViewPager != null) {
				// Drops any other pending copy before reposting, so repeated scheduling never
				// stacks into faster scrolling.
				mViewPager.removeCallbacks(task);

				// With fewer than two items the adapter has only page 0, so asking for page 1
				// leaves the pager where it is; otherwise the endless page range absorbs the
				// increment.
				int currentItem = mViewPager.getCurrentItem() + 1;
				mViewPager.setCurrentItem(currentItem, true);
				// 安排下一次滚动
				mViewPager.postDelayed(task, BANNER_DELAY_MILLIS);
			}
		}
	};

	/**
	 * 初始化viewpager
	 */
	private void initViewPager() {
		// Cancels the advance still pending from an earlier setData, so this call leaves only the
		// one posted below.
		mViewPager.removeCallbacks(task);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// Zero items still get one page so the placeholder background shows; two or more
				// get Integer.MAX_VALUE pages to fake an endless loop.
				return (count == 0 || count == 1) ? 1 : Integer.MAX_VALUE;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container,
					final int position) {
				ImageView iv = new ImageView(getContext());
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

				if (count == 0) {
					iv.setBackgroundResource(R.drawable.health_counse_default_bg);
				} else {
					// Page positions map back to items modulo count; e.g. count 3 and position
					// 196607 give index 2.
					String imagePath = (String) bannerViewList
							.get(position % count).get("imagePath");
					final String url = (String) bannerViewList.get(
							position % count).get("url");

					// Images are cached in memory and on disk, so revisiting an item's page can be
					// served from the cache.
					ImageLoader.getInstance().displayImage(
							imagePath,
							iv,
							new DisplayImageOptions.Builder()
									.cacheInMemory(true).cacheOnDisk(true)
									.build());

					// 设置点击
					iv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The item's url only decides whether the tap does anything; the
							// address handed to the detail screen is built below from the item's
							// id plus the shstoken and client request headers.
							if (!TextUtils.isEmpty(url)) {
								try {
									String type = (String) bannerViewList.get(
											position % count).get("id");
									String title = (String) bannerViewList.get(
											position % count).get("title");

									String uuid = (String) bannerViewList.get(
											position % count).get("uuid");

									if (MethodUtils.isStringNull(title))
										title = "详情显示";

									Intent intent = new Intent(ctx,
											ArticleDetailActivity.class);
									HashMap<String, Object> headers = new HashMap<String, Object>();
									Map<String, String> header = BaseHttpTask
											.getHeaders(ctx);
									String shstoken = header.get("shstoken");
									String client = header.get("client");
									// This local url shadows the item url captured above.
									String url = String
											.format("https://api.patientapp.example/healthtree-patient/resource/shsapp2/pushPatientArticleList.htm?shstoken=%s&client=%s&type=%s",
													shstoken, client, type);
									intent.putExtra("url", url);
									intent.putExtra("title", title);
									intent.putExtra("showShareButton", "true");
									intent.putExtra("uuid", uuid);
									intent.putExtra("msg", true);
									ctx.startActivity(intent);
								} catch (Exception e) {
									// Any failure while building or starting the intent is only
									// printed, and the tap then does nothing.
									e.printStackTrace();
								}

							}
						}
					});
				}

				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((View) object);
			}
		});
		// Starting at a multiple of count shows the first item and leaves room to swipe backwards;
		// e.g. count 3 starts at 196605, and 196605 % 3 is 0. The listener is attached afterwards,
		// so this jump fires no onPageSelected.
		mViewPager.setCurrentItem(65535 * count);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.postDelayed(task, BANNER_DELAY_MILLIS);
		// Because the initial jump produced no page callback, the first item's title is set here
		// directly.
		if (bannerViewList.size() > 0) {
			tvDesc.setText((CharSequence) bannerViewList.get(0).get("title"));
		}
	}

	/**
	 * 初始化描述和点
	 */
	private void initDescAndPoint() {
		mRelativeLayout.removeAllViews(); // 先清空避免重复
		initDesc();
		initPoint();
	}

	/**
	 * 初始化描述
	 */
	private final void initDesc() {
		// Without items no title view is created.
		if (count != 0) {
			RelativeLayout.LayoutParams leftRightLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			leftRightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			leftRightLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			tvDesc = new TextView(getContext());
			tvDesc.setTextColor(getResources().getColor(R.color.white));
			tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tvDesc.setShadowLayer(1,1,1,Color.BLACK);
			mRelativeLayout.addView(tvDesc, leftRightLayoutParams);
		}
	}

	/**
	 * 初始化点
	 */
	private final void initPoint() {
		// Dots appear only for two or more items, which matches the case where pages actually
		// scroll.
		if (count > 1) {
			RelativeLayout.LayoutParams LLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			LLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			LLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			LinearLayout mLinearLayout = new LinearLayout(getContext());
			mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

			for (int i = 0; i < count; i++) {
				LinearLayout.LayoutParams pointLayoutParams = new LinearLayout.LayoutParams(
						15, 15);
				pointLayoutParams.setMargins(5, 0, 5, 0);
				View child = new View(getContext());
				// Each dot gets its index as both id and tag; onPageSelected finds dots by that
				// Integer tag.
				child.setId(i);
				child.setTag(i);
				child.setBackgroundResource(R.drawable.banner_point);
				if (i == 0) {
					// 当前页点选中，其他默认
					child.setEnabled(false);
				}
				mLinearLayout.addView(child, pointLayoutParams);
			}
			mRelativeLayout.addView(mLinearLayout, LLayoutParams);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// With fewer than two items there is a single page and no dots, so nothing changes.
		if (count > 1) {
			this.position = position % count;
			tvDesc.setText((CharSequence) bannerViewList.get(position % count).get(
					"title"));

			// All dots are re-enabled and then the selected one is disabled, leaving exactly one
			// marked; findViewWithTag searches down into the strip's nested dot row.
			for (int i = 0; i < count; i++) {
				View child = mRelativeLayout.findViewWithTag(i);
				child.setEnabled(true);
			}
			View child = mRelativeLayout.findViewWithTag(position % count);
			child.setEnabled(false);

			mCurrentPointIndex = this.position;
			View view = mRelativeLayout.findViewWithTag(position % count);
			view.setEnabled(false); // 点进行切换
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class InnerViewPager extends ViewPager {

		/**
		 * Where the current gesture started, compared on each move to tell horizontal drags from
		 * vertical ones.
		 */
		private float lastX;
		private float lastY;

		InnerViewPager(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				mViewPager.removeCallbacks(task); // 移除轮显线程
				float thisX = event.getX();
				float thisY = event.getY();
				// A drag that is more vertical than horizontal is declined and the parent may
				// intercept again, so an enclosing vertical list can scroll; autoplay stays
				// stopped until the gesture ends or is cancelled.
				if (Math.abs(thisX - lastX) < Math.abs(thisY - lastY)) {
					// 竖直方向滑动
					getParent().requestDisallowInterceptTouchEvent(false);
					return false;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mViewPager.postDelayed(task, BANNER_DELAY_MILLIS); // 重新开启轮显线程
				break;
			// Other actions, such as extra pointers going down, also stop autoplay.
			default:
				mViewPager.removeCallbacks(task); // 移除轮显线程
				break;
			}
			return super.onTouchEvent(event);
		}
	}

}
