/*
 * Fills rows of related questions. Each item is a HashMap holding the question text, a time string
 * and a list of doctor maps, taken from the list given to the MyBaseAdapter superclass. getView
 * reuses rows through a Holder and formats the time with RCDateUtils. It then rebuilds the doctor
 * strip by inflating one small view per doctor into a LinearLayout, and hides that layout when the
 * doctor list is empty.
 */
package com.jalriza.healthtree.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;

import io.rong.imkit.utils.RCDateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 相关问题适配器
 */
public class RelvantIssueAdapter extends MyBaseAdapter {
	private Activity activity;

	private ArrayList<HashMap<String, Object>> consultList;

	public RelvantIssueAdapter(List<HashMap<String, Object>> listData,
			Activity activity) {
		super(listData);
		this.activity = activity;
	}

	class Holder {
		TextView content;
		ImageView typeImg;
		TextView time;
		LinearLayout mDocInfoll;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		// The cast is unchecked, so every item in the list must be a HashMap<String, Object>.
		HashMap<String, Object> oData = (HashMap<String, Object>) getItem(position);
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.relevant_issues_item_layout, null);
			holder.content = (TextView) convertView
					.findViewById(R.id.rele_content);
			holder.time = (TextView) convertView.findViewById(R.id.rele_time);
			holder.typeImg = (ImageView) convertView
					.findViewById(R.id.rele_type_image);
			holder.mDocInfoll = (LinearLayout) convertView
					.findViewById(R.id.doc_ifolist_ll);
			convertView.setTag(holder);
		}

		// The tag is read back for both new and recycled rows; for new rows it was set just above.
		holder = (Holder) convertView.getTag();

		try {
			holder.content.setText((String) oData.get("pContent"));
			String time = (String) oData.get("pDate");
			// pDate must match this pattern. On a ParseException control jumps to the catch, so
			// this row's doctor views are left as they were from the previous item.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date createdAt = sdf.parse(time);
			holder.time.setText(RCDateUtils.getConvastionFromatDate((createdAt)));
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> docInfos = (ArrayList<HashMap<String, Object>>) oData
					.get("doctors");
			// The doctors key must be present, since a missing key yields null and size() would
			// then throw.
			if (docInfos.size() > 0) {
				// a recycled row may have been hidden for an item without doctors
				holder.mDocInfoll.setVisibility(View.VISIBLE);
				// Clearing first keeps a recycled row from showing the previous item's doctors
				// alongside the new ones.
				holder.mDocInfoll.removeAllViews();
				for (HashMap<String, Object> oneInfo : docInfos) {
					LinearLayout docInfoItem = (LinearLayout) activity
							.getLayoutInflater().inflate(
									R.layout.relevant_issues_docinfo_item,
									null);
					ImageView docIcon = (ImageView) docInfoItem
							.findViewById(R.id.rele_imge);
					TextView docName = (TextView) docInfoItem
							.findViewById(R.id.rele_docname);
					// Passes each doctor's dIcon string and R.drawable.doctor to
					// ImageUtils.loadImage for the avatar.
					ImageUtils.loadImage((docIcon), (String) oneInfo
							.get("dIcon"), R.drawable.doctor);
					String dName = (String) oneInfo.get("dName");
					docName.setText(MethodUtils.getCutName(dName));
					
					String dId = (String) oneInfo.get("dId");
					holder.mDocInfoll.addView(docInfoItem);

				}
			} else {
				// Rows whose doctor list is empty hide the strip; the if branch makes it visible
				// again when such a row is recycled.
				holder.mDocInfoll.setVisibility(View.GONE);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
