package com.jalriza.widgets;

import com.jalriza.domain.CProvince;

/**
 * Each name comes from the province's city list, read on every call.
 */
public class CityAdapter implements WheelAdapter{

	private CProvince cityList;
	public CityAdapter(CProvince cityList){
		this.cityList=cityList;
	}
	
	@Override
	public int getItemsCount() {
		return cityList.getList().size();
	}

	@Override
	public String getItem(int index) {
		// Every element of getList() must be a CProvince.CCity, or this cast throws
		// ClassCastException.
		CProvince.CCity city=(CProvince.CCity)cityList.getList().get(index);
		return city.getName();
	}

	@Override
	public int getMaximumLength() {
		return cityList.getList().size();
	}

}
