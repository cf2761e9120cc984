package com.jalriza.healthtree.view.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.domain.ConditionData;

import java.util.List;

/**
 * Drop-down list of choices shown under a spinner-like field. It shows the caller's list itself,
 * so changes the caller makes to that list appear the next time the popup is shown. The caller
 * sets the size before showing it.
 */
public class SpinerPopWindow extends PopupWindow {

	private ListView listView;
	private ChoiceAdapter adapter;

	public SpinerPopWindow(Context context, List<ConditionData> list, AdapterView.OnItemClickListener itemClickListener) {
		super(context);
		adapter = new ChoiceAdapter(context, list);
		listView = new ListView(context);
		listView.setBackgroundColor(0xFFFFFFFF);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		setContentView(listView);
		// A background lets a touch outside or the back key close the popup.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	@Override
	public void showAsDropDown(View anchor) {
		adapter.notifyDataSetChanged();
		super.showAsDropDown(anchor);
	}

	/**
	 * Rows from R.layout.popup_list_item showing each choice's name.
	 */
	private static class ChoiceAdapter extends MyBaseAdapter {
		private Context context;

		ChoiceAdapter(Context context, List<ConditionData> list) {
			super(list);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(context, R.layout.popup_list_item, null);
			}
			TextView tv = (TextView) view.findViewById(R.id.tv_item);
			tv.setText(((ConditionData) getItem(position)).getName());
			return view;
		}
	}
}
