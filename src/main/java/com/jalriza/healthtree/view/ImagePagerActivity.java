/*
 * Full-screen image viewer. onCreate reads the URL list, the local flag and the start index from
 * the intent, and a ViewPager pages through the list with one ImageView per page. A page-change
 * listener keeps the "current/total" text in step. The adapter builds each ImageView on demand and
 * removes it when the pager destroys the page, loading it from a file path or a remote path
 * depending on isLocal.
 */
package com.jalriza.healthtree.view;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.ImageUtils;

import java.util.ArrayList;

/**
 * Shows images full-screen, one per page. Extras: "image_urls" (ArrayList of String),
 * "image_index" (page shown first) and "isLocal" (true when the entries are local file paths,
 * otherwise image URLs or server paths). A tap on an image closes the screen.
 */
public class ImagePagerActivity extends BaseActivity {

	private ViewPager pager;
	private TextView indicator;
	private ArrayList<String> imageUrls;
	private boolean isLocal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_image_pager);
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);

		// The intent must carry "image_urls": getCount and updateIndicator both call size() on
		// this list.
		imageUrls = getIntent().getStringArrayListExtra("image_urls");
		isLocal = getIntent().getBooleanExtra("isLocal", false);
		int index = getIntent().getIntExtra("image_index", 0);

		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateIndicator(position);
			}
		});
		pager.setCurrentItem(index);
		// Reading back getCurrentItem rather than index shows the page the pager actually settled
		// on, e.g. index 9 with 5 images shows "5/5". The explicit call also covers index 0, where
		// no page change fires.
		updateIndicator(pager.getCurrentItem());
	}

	/**
	 * Shows "current/total", e.g. "2/5".
	 */
	private void updateIndicator(int position) {
		indicator.setText((position + 1) + "/" + imageUrls.size());
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its ImageView itself, so an identity comparison is all the pager
			// needs.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String path = imageUrls.get(position);
			if (isLocal) {
				// type 2: local file path
				ImageUtils.loadImage(path, 2, imageView, R.drawable.default_pic_pic, R.drawable.default_pic_pic);
			} else {
				ImageUtils.loadImage(imageView, path, R.drawable.default_pic_pic, R.drawable.default_pic_pic);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// The view must be added to the container here; returning it without adding it would
			// leave the page blank.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
