package com.jalriza.healthtree.domain;

import java.io.Serializable;

/**
 * One choice (id and name) of the city or department filters; id "-1" means all. Serializable
 * because the picked choice is returned in an Intent.
 */
public class ConditionData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public ConditionData() {
	}

	public ConditionData(String id, String name) {
		this.id = id;
		this.name = name;
	}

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
}
