/*
 * A doctor record filled by fastjson from the back end's JSON: parseList maps each array element
 * onto the fields through the setters. The fields are plain values with no checks. Identity rests
 * on id alone, through equals and hashCode together, so lists that compare with equals treat two
 * records with the same id as one doctor.
 */
package com.jalriza.healthtree.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.List;

/**
 * A doctor as the doctor lists of the back end describe it. Serializable so it can travel in an
 * Intent (extra "doctor"). The three *Ope/*Open flags are 0 while the online, phone or outpatient
 * service is closed; regDoc is 1 for a doctor registered on the platform.
 */
public class Doctor implements Serializable {
	/**
	 * Fixed version number for Java serialization, so a Doctor written into an Intent is read back
	 * as this same class.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String photo;
	private String professionalTitle;
	private String hospital;
	private String bigDepartment;
	private String smallDepartment;
	private String speciality;
	private String license;
	/**
	 * An int, unlike the price fields below, which are kept as text exactly as received.
	 */
	private int regDoc;
	private int bpriceTelereferenceOpe;
	private String priceTelereference;
	private int bpriceTelphoneOpen;
	private String priceTelphone;
	private int borderCountOpe;
	private String priceDiagnosis;

	/**
	 * Expects a JSON array of doctors.
	 */
	public static List<Doctor> parseList(String jsonData) {
		// The anonymous TypeReference subclass keeps the List<Doctor> element type at run time, so
		// fastjson builds Doctor objects rather than generic JSON objects; e.g. "[{\"id\":\"7\"}]"
		// gives one Doctor with id "7".
		return JSON.parseObject(jsonData, new TypeReference<List<Doctor>>(){});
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

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getProfessionalTitle() {
		return professionalTitle;
	}

	public void setProfessionalTitle(String professionalTitle) {
		this.professionalTitle = professionalTitle;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getBigDepartment() {
		return bigDepartment;
	}

	public void setBigDepartment(String bigDepartment) {
		this.bigDepartment = bigDepartment;
	}

	public String getSmallDepartment() {
		return smallDepartment;
	}

	public void setSmallDepartment(String smallDepartment) {
		this.smallDepartment = smallDepartment;
	}

	public String getSpeciality() {
		return speciality;
	}

	public void setSpeciality(String speciality) {
		this.speciality = speciality;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public int getRegDoc() {
		return regDoc;
	}

	public void setRegDoc(int regDoc) {
		this.regDoc = regDoc;
	}

	public int getBpriceTelereferenceOpe() {
		return bpriceTelereferenceOpe;
	}

	public void setBpriceTelereferenceOpe(int bpriceTelereferenceOpe) {
		this.bpriceTelereferenceOpe = bpriceTelereferenceOpe;
	}

	public String getPriceTelereference() {
		return priceTelereference;
	}

	public void setPriceTelereference(String priceTelereference) {
		this.priceTelereference = priceTelereference;
	}

	public int getBpriceTelphoneOpen() {
		return bpriceTelphoneOpen;
	}

	public void setBpriceTelphoneOpen(int bpriceTelphoneOpen) {
		this.bpriceTelphoneOpen = bpriceTelphoneOpen;
	}

	public String getPriceTelphone() {
		return priceTelphone;
	}

	public void setPriceTelphone(String priceTelphone) {
		this.priceTelphone = priceTelphone;
	}

	public int getBorderCountOpe() {
		return borderCountOpe;
	}

	public void setBorderCountOpe(int borderCountOpe) {
		this.borderCountOpe = borderCountOpe;
	}

	public String getPriceDiagnosis() {
		return priceDiagnosis;
	}

	public void setPriceDiagnosis(String priceDiagnosis) {
		this.priceDiagnosis = priceDiagnosis;
	}

	/**
	 * Hashes only id, matching equals.
	 */
	@Override
	public int hashCode() {
		// A null id hashes to 0, in line with equals treating all id-less doctors as equal.
		return (id == null) ? 0 : id.hashCode();
	}

	/**
	 * Equality is by id alone, so a page that repeats doctors already listed adds them only once
	 * (DoctorListAdapter.addAllUniq).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass rather than instanceof, so an object of a subclass is never equal to a Doctor
		// with the same id.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Doctor other = (Doctor) obj;
		// Two doctors with null ids count as equal, so a list de-duplicated with equals keeps only
		// the first of them.
		return (id == null) ? other.id == null : id.equals(other.id);
	}
}
