package com.jalriza.healthtree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.domain.ContentrsBean;

import java.util.List;

/**
 * Grid of complaint reasons, one check box per reason. Tapping a box writes its state back to the
 * bean, so the caller reads the choices from its own list with isIscheck.
 */
public class ContentrsAdapter extends MyBaseAdapter {

	private Context context;

	public ContentrsAdapter(Context context, List<ContentrsBean> list) {
		super(list);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckBox cbReason;
		if (convertView == null) {
			cbReason = (CheckBox) LayoutInflater.from(context).inflate(R.layout.contentrs_item,
					parent, false);
			cbReason.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The box has already toggled itself; the tag is the bean it shows now.
					CheckBox box = (CheckBox) v;
					((ContentrsBean) box.getTag()).setIscheck(box.isChecked());
				}
			});
		} else {
			cbReason = (CheckBox) convertView;
		}
		ContentrsBean bean = (ContentrsBean) getItem(position);
		cbReason.setTag(bean);
		cbReason.setText(bean.getName());
		cbReason.setChecked(bean.isIscheck());
		return cbReason;
	}
}
