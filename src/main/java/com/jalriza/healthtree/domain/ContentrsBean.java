package com.jalriza.healthtree.domain;

/**
 * One complaint reason the patient can tick: an id ("1", "2", ...), the reason text and whether it
 * is ticked.
 */
public class ContentrsBean {

	private String id;
	private String name;
	private boolean ischeck;

	public ContentrsBean(String id, String name) {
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

	public boolean isIscheck() {
		return ischeck;
	}

	public void setIscheck(boolean ischeck) {
		this.ischeck = ischeck;
	}
}
