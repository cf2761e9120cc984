package com.jalriza.healthtree.domain;

/**
 * A service the patient has bought. type is "0" (phone), "1" (outpatient), "2" or "3" (online);
 * status is the text shown and statusColor the colour it is drawn in.
 */
public class MyService {
	private String type;
	private String name;
	private String startTime;
	private String status;
	private int statusColor;
	private Doctor doctor;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getStatusColor() {
		return statusColor;
	}

	public void setStatusColor(int statusColor) {
		this.statusColor = statusColor;
	}

	public Doctor getDoctor() {
		return doctor;
	}

	public void setDoctor(Doctor doctor) {
		this.doctor = doctor;
	}
}
