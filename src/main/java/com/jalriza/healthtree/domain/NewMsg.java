/*
 * Serializable bean of eight fields, read and written only through paired getters and setters,
 * with no validation, defaults or derived values.
 */
package com.jalriza.healthtree.domain;

import java.io.Serializable;

public class NewMsg implements Serializable {

	/**
	 * Every String field here starts null because none is initialised.
	 */
	private String doctorId;
	private String portrait;
	private String doctorName;
	private String professional;
	private String lastTime;
	private String paitentName;
	/**
	 * The only numeric field, which reads 0 until setServerType is called.
	 */
	private int serverType;
	private String content;
	/**
	 * Each setter stores the reference as given, null included, with no copying or checks.
	 */
	public String getDoctorId() {
		return doctorId;
	}
	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}
	public String getPortrait() {
		return portrait;
	}
	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}
	public String getProfessional() {
		return professional;
	}
	public void setProfessional(String professional) {
		this.professional = professional;
	}
	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
	public int getServerType() {
		return serverType;
	}
	public void setServerType(int serverType) {
		this.serverType = serverType;
	}
	public String getPaitentName() {
		return paitentName;
	}
	public void setPaitentName(String paitentName) {
		this.paitentName = paitentName;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
}
