/*
 * Serves a list of CProvince objects to a wheel through WheelAdapter. Names are read by index, and
 * getMaximumLength returns the longest province name, counted in characters.
 */
package com.jalriza.widgets;

import com.jalriza.healthtree.domain.CProvince;

import java.util.ArrayList;

public class ProCityAdapter implements WheelAdapter{

	private CProvince currentProvince;
	
	private ArrayList<CProvince> proList;
	
	public ProCityAdapter(ArrayList<CProvince> proList){
		this.proList=proList;
	}
	
	
	public int getItemsCount() {
		return proList.size();
	}

	
	public String getItem(int index) {
		// Each lookup overwrites currentProvince, so the field holds whichever index was requested
		// last.
		currentProvince=proList.get(index);
		return currentProvince.getName();
	}
	
	public CProvince getCProvince(int i){
		return proList.get(i);
	}


	public int getMaximumLength() {
		int maxLength = 0;
		for (CProvince province : proList) {
			maxLength = Math.max(maxLength, province.getName().length());
		}
		return maxLength;
	}


}
