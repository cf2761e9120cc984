/*
 * Serializable time slot holding start, end, id, an int markBuy and a display string joined from
 * start and end in the two filling constructors.
 */
package com.jalriza.healthtree.domain;

import java.io.Serializable;

public class PeroidTime implements Serializable {
	private String startTime;
	private String endTime;
	private String id;
	private String peroidTime;
	private int markBuy;
	
	public PeroidTime(String startTime, String endTime, String id, int markBuy) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.id = id;
		this.markBuy = markBuy;
		// The display string is joined once here: start "09:00" and end "10:00" give
		// "09:00-10:00". Later setStartTime or setEndTime calls do not rebuild it.
		this.peroidTime = startTime + "-" + endTime;
	}
	
	
	/**
	 * Leaves every string null and markBuy at 0.
	 */
	public PeroidTime() {
	}



	public PeroidTime(String startTime, String endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		// Empty id and zero markBuy here, so toString gives "-09:00-10:00" for start "09:00" and
		// end "10:00".
		this.id = "";
		this.markBuy = 0;
		this.peroidTime = startTime + "-" + endTime;
	}



	@Override
	public String toString() {
		
		return id+"-"+startTime+"-"+endTime;
	}
	
	public String getPeroidTime() {
		return peroidTime;
	}
	public void setPeroidTime(String peroidTime) {
		this.peroidTime = peroidTime;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getMarkBuy() {
		return markBuy;
	}
	public void setMarkBuy(int markBuy) {
		this.markBuy = markBuy;
	}
}
