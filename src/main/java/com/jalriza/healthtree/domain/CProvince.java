package com.jalriza.healthtree.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

/**
 * A province (id and name) with its cities. The address answers of the back end give a JSON array
 * of provinces; cities is left null when a province comes without that field.
 */
public class CProvince extends CIdName {
	private static final long serialVersionUID = 1L;

	private List<CCity> cities;

	@Override
	public String toString() {
		// List popups show an item by its toString(), so only the name is shown.
		return this.name;
	}

	/**
	 * Expects a JSON array of provinces.
	 */
	public static List<CProvince> parseList(String jsonData) {
		return JSON.parseObject(jsonData, new TypeReference<List<CProvince>>(){});
	}

	public List<CCity> getCities() {
		return cities;
	}

	public void setCities(List<CCity> cities) {
		this.cities = cities;
	}
}
