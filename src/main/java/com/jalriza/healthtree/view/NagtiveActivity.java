/*
 * Shows a five-page swipeable onboarding guide. When the user leaves it, it opens HomeActivity and
 * records in shared preferences that the guide was shown. onCreate inflates the four guide layouts
 * plus a final page into viewList and hands that list to a simple PagerAdapter. It wires two exits
 * that both call JumptoActivity: tapping the final page's button, or dragging further past the
 * last page. initPager must run before the listener setup because it is what assigns startBtn.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class NagtiveActivity extends BaseActivity {

	public static final String ISSHOWEDNAG = "isShowNag";
	public static final String NAG_VERSION = "nag_version";
	
	private ViewPager viewPager;
	private ArrayList<View> viewList;// 把需要滑动的页卡添加到这个list中
	/**
	 * Index of the final page in viewList: the four entries of layout occupy 0 to 3 and the extra
	 * nag_guide5 page lands at 4.
	 */
	private static int LASTPAGE_INDEX = 4;
	private LayoutInflater inflater;
	private int[] layout = { R.layout.nag_guide1, R.layout.nag_guide2,
			R.layout.nag_guide3, R.layout.nag_guide4};

	private int lastValue;
	private LinearLayout startBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_nag);
		inflater = LayoutInflater.from(this);

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		initPager();

		viewPager.setAdapter(new myPagerAdapter(viewList));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int statue = 0;
			// Stops HomeActivity from being opened more than once, since onPageScrolled keeps
			// firing while the drag continues.
			private boolean jumped = false;

			@Override
			public void onPageScrolled(int index, float arg1, int offsetValue) {
				// 在最后一页继续向后拖动时进入首页
				if (lastValue <= offsetValue) {
					// State 1 is ViewPager.SCROLL_STATE_DRAGGING, so this fires only while the
					// finger is still dragging on the last page, not while the pager settles.
					if (statue == 1 && index == LASTPAGE_INDEX && !jumped) {
						jumped = true;
						JumptoActivity();
					}
				}
				lastValue = offsetValue;
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				statue = arg0;
			}

			@Override
			public void onPageSelected(int index) {
			}

		});
		// 最后一页的进入按钮
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JumptoActivity();
			}
		});
	}

	// 跳转到首页并记录引导页已显示
	private void JumptoActivity() {
		String token = (String) SharedPreferencesHelper.getInstance(mActivity).get(
				"shstoken", "");
		Intent intent = new Intent(NagtiveActivity.this, HomeActivity.class);
		startActivity(intent);
		finish();
		// These preference writes still run after finish(), which only schedules the activity to
		// close; ISSHOWEDNAG is stored as false once the guide has been left.
		SharedPreferencesHelper.getInstance(NagtiveActivity.this).put(
				ISSHOWEDNAG, false);
		
		SharedPreferencesHelper.getInstance(NagtiveActivity.this).put(
				NAG_VERSION, getVersionCode());
	}

	private void initPager() {
		viewList = new ArrayList<View>();
		for (int i = 0; i < layout.length; i++) {
			viewList.add(initView(i, inflater));
		}
		// 最后一个页面添加按钮事件
		View lastPage = LayoutInflater.from(this).inflate(
				R.layout.nag_guide5, null);
		viewList.add(lastPage);
		startBtn = (LinearLayout) lastPage.findViewById(R.id.guide_home);
	}

	private View initView(int index, LayoutInflater inflater) {
		return inflater.inflate(layout[index], null);
	}

	// 适配器
	class myPagerAdapter extends PagerAdapter {

		private List<View> data;

		public myPagerAdapter(List<View> data) {
			this.data = data;
		}

		@Override
		// 获取当前页面数
		public int getCount() {
			return data.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page View itself as
			// the key object.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			container.addView(data.get(position));
			return data.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(data.get(position));
		}

	}

}
