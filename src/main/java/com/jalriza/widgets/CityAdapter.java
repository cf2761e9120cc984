/*
 * Exposes one CProvince's cities to a wheel through WheelAdapter: the count and names come from
 * getCities(), and getMaximumLength returns the longest city name, counted in characters.
 */
package com.jalriza.widgets;

import com.jalriza.healthtree.domain.CCity;
import com.jalriza.healthtree.domain.CProvince;

public class CityAdapter implements WheelAdapter{

	private CProvince cityList;
	public CityAdapter(CProvince cityList){
		this.cityList=cityList;
	}
	
	@Override
	public int getItemsCount() {
		return cityList.getCities().size();
	}

	@Override
	public String getItem(int index) {
		CCity city=cityList.getCities().get(index);
		return city.getName();
	}

	@Override
	public int getMaximumLength() {
		int max=0;
		for(CCity city:cityList.getCities()){
			max=Math.max(max,city.getName().length());
		}
		return max;
	}

}
