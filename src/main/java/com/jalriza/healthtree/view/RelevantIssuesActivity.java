/*
 * Shows two swipeable pages, an issue list and a medicine list, under a two-button tab bar with a
 * sliding indicator image. onCreate reads the intent extras into fields before initData builds
 * both fragments, because each fragment's arguments are copied from those fields when it is
 * created. The radio group's listener moves the pager, and the pager's PageChangeLis checks the
 * matching button and slides the indicator, so either control keeps the other in step. The
 * indicator is first centred under the first tab and then moved by whole tab widths.
 */
package com.jalriza.healthtree.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.RelvantFragmentAdapter;
import com.velnovex.demotime.WindowHelper;
import com.jalriza.healthtree.view.fragment.detail.RelvantIssueFragment;
import com.jalriza.healthtree.view.fragment.detail.RelvantMedicineFragment;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;

/**
 * 相关功能
 */
public class RelevantIssuesActivity extends BaseActivity {
	private XListView lvRelevant;
	private ViewPager vp;
	private RadioGroup radioGroup;
	private ImageView ivTran;
	/**
	 * Read from the "chat_key" extra; it decides whether the intent's "tid" is stored as problemId
	 * or as tid.
	 */
	private Boolean Mark = false;
	private int currentIndx = 0;
	/**
	 * Horizontal position where the last indicator animation ended, used as the start of the next
	 * one.
	 */
	private float fromX = 0;
	private String tid,problemId;
	private String type;
	private String typeMedicine="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relevant_issues);
		findviews();
		addLis();
		// Must run before initData, since both fragment builders read Mark, tid, problemId, type
		// and typeMedicine.
		dealLogicBeforeInitView();
		initData();
	}

	private void addLis() {
		vp.setOnPageChangeListener(new PageChangeLis());
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < radioGroup.getChildCount(); i++) {
					if (radioGroup.getChildAt(i).getId() == checkedId) {
						vp.setCurrentItem(i);
					}
				}
			}
		});
	}

	private void findviews() {
		vp = (ViewPager) findViewById(R.id.relvant_vp);
		radioGroup = (RadioGroup) findViewById(R.id.circle_radioGroup);
		ivTran = (ImageView) findViewById(R.id.circle_img_tra);
	}

	private void initData() {
		ArrayList<Fragment> fList = new ArrayList<Fragment>();
		Fragment f = getIssueFragment();
		Fragment f1 = getMedicineFragment();
		fList.add(f);
		fList.add(f1);
		RelvantFragmentAdapter fAdapter=new RelvantFragmentAdapter(getSupportFragmentManager(), fList);
		vp.setAdapter(fAdapter);
		// After the indicator is placed, checking the first button fires the radio listener, which
		// selects page 0.
		initImgLocation();
		((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
	}
	
	/**
	 * 我的问题
	 */
	private RelvantIssueFragment getIssueFragment() {
		RelvantIssueFragment f = new RelvantIssueFragment();
		Bundle b = new Bundle();
		b.putBoolean("chat_key", Mark);
		b.putString("problemId", problemId);
		b.putString("tid", tid);
		b.putString("type", type);
		f.setArguments(b);
		return f;
	}

	/**
	 * 关联用药
	 */
	private RelvantMedicineFragment getMedicineFragment() {
		RelvantMedicineFragment f = new RelvantMedicineFragment();
		Bundle b = new Bundle();
		b.putString("typeMedicine", typeMedicine);
		// With typeMedicine "2" the fragment's "tid" comes from problemId, which holds the
		// intent's tid only when chat_key was true; otherwise the tid field is used, so the value
		// passed may be null.
		if ("2".equals(typeMedicine)) {
			b.putString("tid",problemId);
		}else {
			b.putString("tid",tid);
		}
		f.setArguments(b);
		return f;
	}

	private void dealLogicBeforeInitView() {
		Mark = this.getIntent().getBooleanExtra("chat_key", false);
		typeMedicine=this.getIntent().getStringExtra("typeMedicine");
		// Example: chat_key true and a tid extra of "42" give problemId "42" and leave tid null;
		// without chat_key the same extra lands in tid.
		if (getIntent().hasExtra("tid")&&Mark) {
			problemId=getIntent().getStringExtra("tid");
		}else {
			tid = getIntent().getStringExtra("tid");
		}
		if (getIntent().hasExtra("type")) {
			type = getIntent().getStringExtra("type");
		}
	}
	
	private void initImgLocation() {
		// 获取屏幕可显示范围
		int screenW = WindowHelper.getInstance(RelevantIssuesActivity.this).getWindowWidth();
		// 获取图片宽度
		Bitmap bmpTabLine = BitmapFactory.decodeResource(getResources(), R.drawable.label_slide_line);
		int imageWidth = bmpTabLine.getWidth();

		// 计算图片移动偏移量
		int offSet = (int) ((screenW / 2 - imageWidth) / 2);
		// 偏移矩阵
		Matrix matrix = new Matrix();
		matrix.postTranslate(offSet, 0);
		// 设置偏移
		ivTran.setImageMatrix(matrix);
	}

	class PageChangeLis implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			/**
			 * 视图切换动画
			 */
			int imageWidth = radioGroup.getChildAt(0).getWidth();
			// Moves by whole tab widths; for example, from 0 with a tab width of 540, selecting
			// page 1 from page 0 gives toX 540, and going back gives 0.
			float toX = fromX + (index - currentIndx) * imageWidth;
			TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, 0, 0);
			translateAnimation.setDuration(200);
			// Keeps the image at its end position after the animation, which is why fromX is set
			// to toX for the next move.
			translateAnimation.setFillAfter(true);
			ivTran.startAnimation(translateAnimation);
			fromX = toX;
			currentIndx = index;
			((RadioButton) radioGroup.getChildAt(index)).setChecked(true);
		}

	}
}
