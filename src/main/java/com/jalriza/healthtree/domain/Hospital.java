package com.jalriza.healthtree.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

/**
 * A hospital of the doctor search filters. level is its grade as text.
 */
public class Hospital {

	private String id;
	private String name;
	private String level;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * Expects a JSON array of hospitals.
	 */
	public static List<Hospital> parseList(String jsonData) {
		return JSON.parseObject(jsonData, new TypeReference<List<Hospital>>(){});
	}

	@Override
	public String toString() {
		// List popups and the filter button show a hospital by its toString(), so only the name.
		return this.name;
	}

	/**
	 * Hashes only id, matching equals.
	 */
	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	/**
	 * Equality is by id alone, so a page that repeats hospitals already listed adds them only once
	 * (RecoverAdapter.addUniq).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Hospital other = (Hospital) obj;
		return (id == null) ? other.id == null : id.equals(other.id);
	}
}
