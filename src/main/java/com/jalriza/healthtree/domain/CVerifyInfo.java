/*
 * Serializable bean with five text fields that start as empty strings, so isAllFinished can test
 * completeness without null checks, plus a proved field that starts null.
 */
package com.jalriza.healthtree.domain;

import java.io.Serializable;

public class CVerifyInfo implements Serializable {

	private String name = "";
	private String city = "";
	private String department = "";
	private String professional = "";
	private String departmentDetail = "";
	/**
	 * Starts null and is left out of isAllFinished, so it never affects completeness.
	 */
	private String proved;

	public String getDepartmentDetail() {
		return departmentDetail;
	}

	public void setDepartmentDetail(String departmentDetail) {
		this.departmentDetail = departmentDetail;
	}

	/**
	 * True only when none of the five fields equals the empty string. A field set to null counts
	 * as filled because "".equals(null) is false, so setName(null) on otherwise filled info still
	 * gives true.
	 */
	public boolean isAllFinished() {
		return !"".equals(name) && !"".equals(city) && !"".equals(department) && !"".equals(professional) && !"".equals(departmentDetail);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getProfessional() {
		return professional;
	}

	public void setProfessional(String professional) {
		this.professional = professional;
	}

	public String getProved() {
		return proved;
	}

	public void setProved(String proved) {
		this.proved = proved;
	}

	@Override
	public String toString() {
		return "CVerifyInfo [name=" + name + ", hospital=" + city + ", department=" + department
				+ ", professional=" + professional + ", departmentDetail="
				+ departmentDetail + ", proved=" + proved + "]";
	}

}
