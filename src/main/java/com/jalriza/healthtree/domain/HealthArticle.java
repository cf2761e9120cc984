/*
 * A plain bean for one search result, with a getter and setter for each of its five string fields
 * and no other logic; nothing is checked, so any field may be null.
 */
package com.jalriza.healthtree.domain;

/**
 * One article of the health article search. titleChart is the picture shown beside it.
 */
public class HealthArticle {
	/**
	 * There is no equals or hashCode here, so two results with the same uuid stay distinct objects
	 * in a contains check.
	 */
	private String uuid;
	private String url;
	private String title;
	private String introduction;
	private String titleChart;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getTitleChart() {
		return titleChart;
	}

	public void setTitleChart(String titleChart) {
		this.titleChart = titleChart;
	}
}
