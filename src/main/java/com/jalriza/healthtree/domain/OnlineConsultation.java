/*
 * Serializable entry whose fields start as empty strings and a fresh Doctor, so getters return
 * non-null values until a setter passes null. Identity in equals and hashCode rests on id alone,
 * so hash-based collections treat two entries with the same id as one.
 */
package com.jalriza.healthtree.domain;

import java.io.Serializable;

public class OnlineConsultation implements Serializable {
	private String id = "";
	private String status = "";
	private String recentMsgTime = "";
	private String recentMessage = "";
	private String recentMsgHasBeenRead = "";
	private String recentMsgType = "";
	private String recentMsgSenderId = "";
	private Doctor doctor = new Doctor();

	public String getId() {

		return this.id;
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

	/**
	 * getRecentTime and getRecentMsgTime read the same recentMsgTime field, and their setters both
	 * write it, so a write through either pair is seen by both.
	 */
	public String getRecentTime() {

		return recentMsgTime;
	}

	public void setRecentTime(String recentTime) {
		this.recentMsgTime = recentTime;

	}

	public String getRecentMessage() {
		return recentMessage;
	}

	public void setRecentMessage(String recentMessage) {
		this.recentMessage = recentMessage;
	}

	public String getRecentMsgTime() {
		return recentMsgTime;
	}

	public void setRecentMsgTime(String recentMsgTime) {
		this.recentMsgTime = recentMsgTime;
	}

	public String getRecentMsgHasBeenRead() {
		return recentMsgHasBeenRead;
	}

	public void setRecentMsgHasBeenRead(String recentMsgHasBeenRead) {
		this.recentMsgHasBeenRead = recentMsgHasBeenRead;
	}

	public String getRecentMsgType() {
		return recentMsgType;
	}

	public void setRecentMsgType(String recentMsgType) {
		this.recentMsgType = recentMsgType;
	}

	public Doctor getDoctor() {
		return doctor;
	}

	public void setDoctor(Doctor doctor) {
		this.doctor = doctor;
	}

	public String getRecentMsgSenderId() {
		return recentMsgSenderId;
	}

	public void setRecentMsgSenderId(String recentMsgSenderId) {
		this.recentMsgSenderId = recentMsgSenderId;
	}

	@Override
	public int hashCode() {
		// With prime 31 and seed 1 the hash is 31 + id.hashCode(), or 31 when id is null. This
		// matches equals, which compares only id.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OnlineConsultation other = (OnlineConsultation) obj;
		// Two entries whose ids are both null compare equal, and a null id never equals a non-null
		// one.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

}
