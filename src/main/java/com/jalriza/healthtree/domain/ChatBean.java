package com.jalriza.healthtree.domain;

/**
 * One message of a question's conversation. doctorId is empty for the patient's own messages;
 * classname tells text, voice or image apart, dateTime is the send time in milliseconds as text
 * and keyWord, when set, is marked in the content.
 */
public class ChatBean {
	private String classname;
	private String content;
	private String dateTime;
	private String doctorId;
	private String doctorName;
	private String doctorPortrait;
	private String hospital;
	private String keyWord;

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getDoctorPortrait() {
		return doctorPortrait;
	}

	public void setDoctorPortrait(String doctorPortrait) {
		this.doctorPortrait = doctorPortrait;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}
}
