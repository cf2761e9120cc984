/*
 * Holds one outpatient appointment as text fields: id, status, start and end time, the patient's
 * gender, age, mobile and description, plus the doctor. There is no logic beyond getters and
 * setters. Java serialization writes the whole object, the Doctor included, when it is put in an
 * Intent, so the Doctor it holds must be serializable as well.
 */
package com.jalriza.healthtree.domain;

import java.io.Serializable;

/**
 * An outpatient appointment with the patient's details. Serializable so it can travel in an
 * Intent (extra "consultation").
 */
public class OutpatientConsultation implements Serializable {
	/**
	 * The runtime compares this id when reading a serialized form back, so changing it makes forms
	 * written earlier fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String status;
	private String startTime;
	private String endTime;
	private String patientGender;
	private String patientAge;
	private String patientMobile;
	private String patientDescription;
	/**
	 * Starts as an empty Doctor, so callers can fill it through getDoctor().
	 */
	private Doctor doctor = new Doctor();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public String getPatientGender() {
		return patientGender;
	}

	public void setPatientGender(String patientGender) {
		this.patientGender = patientGender;
	}

	public String getPatientAge() {
		return patientAge;
	}

	public void setPatientAge(String patientAge) {
		this.patientAge = patientAge;
	}

	public String getPatientMobile() {
		return patientMobile;
	}

	public void setPatientMobile(String patientMobile) {
		this.patientMobile = patientMobile;
	}

	public String getPatientDescription() {
		return patientDescription;
	}

	public void setPatientDescription(String patientDescription) {
		this.patientDescription = patientDescription;
	}

	public Doctor getDoctor() {
		return doctor;
	}

	/**
	 * Replaces the empty default Doctor; passing null makes getDoctor() return null from then on.
	 */
	public void setDoctor(Doctor doctor) {
		this.doctor = doctor;
	}
}
