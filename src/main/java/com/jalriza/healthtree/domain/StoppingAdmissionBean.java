package com.jalriza.healthtree.domain;

import java.io.Serializable;

/**
 * Schedule of one half day (morning or afternoon) of a DataInfo day. state "-1" marks a
 * placeholder; showTime is time as shown to the user. Serializable because DataInfo is.
 */
public class StoppingAdmissionBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String state;
	private String time;
	private String showTime;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}
}
