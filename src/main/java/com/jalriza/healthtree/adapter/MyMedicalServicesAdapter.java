/*
 * Renders bill rows from the maps held by MyBaseAdapter, showing the bill type, creation time, a
 * status label and the amount in bold. Rows are recycled through Holder, which is stored as the
 * view's tag at the end of each bind.
 */
package com.jalriza.healthtree.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.HashMap;
import java.util.List;

public class MyMedicalServicesAdapter extends MyBaseAdapter{

	private Context ct;

	public MyMedicalServicesAdapter(List<HashMap<String, Object>> listData,Context ct) {
		super(listData);
		this.ct = ct;
	}

	@Override
	public View getView(int index, View contentView, ViewGroup parent) {
		Holder holder;
		if(contentView==null) {
			holder = new Holder();
			contentView = View.inflate(ct, R.layout.mediacal_services_item, null);
			holder.bill_type =  (TextView) contentView.findViewById(R.id.bill_type);
			holder.bill_time =  (TextView) contentView.findViewById(R.id.bill_time);
			holder.bill_d_value =  (TextView) contentView.findViewById(R.id.bill_d_value);
			holder.bill_m_value =  (TextView) contentView.findViewById(R.id.bill_m_value);
		}else{
			// This tag is set at the end of every getView call, so a freshly inflated row already
			// carries its holder before it can come back here for reuse.
			holder = (Holder) contentView.getTag();
		}
		HashMap<String,Object> map = (HashMap<String,Object>)getItem(index);
		// The fake-bold flag is set on the paint at every bind, so recycled rows keep the amount
		// bold.
		holder.bill_m_value.getPaint().setFakeBoldText(true);
		//账单类型
		holder.bill_type.setText(MethodUtils.getValueFormMap("content_before","",map));
		//账单时间
		holder.bill_time.setText(MethodUtils.getValueFormMap("create_time","",map));
		//账单状态
		holder.bill_d_value.setText("状态: "+getStatusDesc(MethodUtils.getValueFormMap("status","",map)));
		holder.bill_m_value.setText(MethodUtils.getValueFormMap("content_after","",map));

		contentView.setTag(holder);
		return contentView;
	}

	/**
	 * Only the exact strings "0" (未支付, unpaid) and "1" (已支付, paid) get their own labels; any other
	 * value, such as "2" or "", shows 取消 (cancelled).
	 */
	private String getStatusDesc(String status){
		return "0".equals(status)?"未支付":"1".equals(status)?"已支付":"取消";
	}
	public static class Holder{
		public TextView bill_type;
		public TextView bill_time;
		public TextView bill_d_value;
		public TextView bill_m_value;

	}
}
