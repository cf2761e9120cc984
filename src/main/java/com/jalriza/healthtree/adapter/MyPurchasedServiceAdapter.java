/*
 * Binds a list of purchased services to ListView rows, reusing inflated rows through a Holder kept
 * in each row's tag. The caller's list is kept by reference, so getCount and getView read whatever
 * it holds at each call.
 */
package com.jalriza.healthtree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.domain.MyService;

import java.util.ArrayList;

public class MyPurchasedServiceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	
	private ArrayList<MyService> serviceList;
	
    public MyPurchasedServiceAdapter(Context context, ArrayList<MyService> serviceList) {
    	inflater = LayoutInflater.from(context);
    	this.serviceList = serviceList;
    }
    
	@Override
	public boolean isEnabled(int position) {
		// Returning false for each position makes the list treat every row as neither clickable
		// nor selectable.
		return false;
	}
    
	@Override
	public int getCount() {
		return serviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return serviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items before it are added
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// With a null parent, the layout parameters on the item layout's root are not resolved
			// against the ListView.
			convertView = inflater.inflate(R.layout.my_purchased_service_list_item, null);
			holder.ivServiceIcon = (ImageView) convertView.findViewById(R.id.ivServiceIcon);
			holder.tvServiceName = (TextView) convertView.findViewById(R.id.tvServiceName);
			holder.tvTimeRemaining = (TextView) convertView.findViewById(R.id.tvTimeRemaining);
			holder.tvStatusPrompt = (TextView) convertView.findViewById(R.id.tvStatusPrompt);
			holder.tvServiceOtherInfo = (TextView) convertView.findViewById(R.id.tvServiceOtherInfo);
			// Storing the Holder in the tag lets a recycled row skip the findViewById lookups in
			// the else branch.
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		MyService service = serviceList.get(position);
		
		// type must be a numeric string, or parseInt throws NumberFormatException. 0 maps to
		// tel_icon, 1 to outpatient_icon, and 2 and 3 both to online_icon. Any other number sets
		// no image, so the ImageView keeps what it already showed.
		switch (Integer.parseInt(service.getType())) {
			case 0:
				holder.ivServiceIcon.setImageResource(R.drawable.tel_icon);
				break;
	
			case 1:
				holder.ivServiceIcon.setImageResource(R.drawable.outpatient_icon);
				break;
				
			case 2:
				holder.ivServiceIcon.setImageResource(R.drawable.online_icon);
				break;
			case 3:
				holder.ivServiceIcon.setImageResource(R.drawable.online_icon);
				break;	
		}
	
		holder.tvServiceName.setText(service.getName());
		holder.tvTimeRemaining.setText(service.getStartTime());
		// getDoctor() must not be null here. The doctor's name and small department are joined by
		// one space.
		holder.tvServiceOtherInfo.setText(service.getDoctor().getName()+" "+service.getDoctor().getSmallDepartment());
		holder.tvStatusPrompt.setTextColor(service.getStatusColor());
		holder.tvStatusPrompt.setText(service.getStatus());
		
		return convertView;
	}
	
	class Holder {
		ImageView ivServiceIcon; 
		TextView tvServiceName;
		TextView tvTimeRemaining;
		TextView tvServiceOtherInfo;
		TextView tvStatusPrompt;
	}
	
}
