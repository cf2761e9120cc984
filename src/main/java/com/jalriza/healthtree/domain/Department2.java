/*
 * Same shape as Department without the nested list: fastjson parsing of one object or a list, and
 * toString returning the inherited name.
 */
package com.jalriza.healthtree.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

public class Department2 extends CIdName {
	private static final long serialVersionUID = 1L;
	private int parentDepartmentId;
	private int orderId;

	public int getParentDepartmentId() {
		return parentDepartmentId;
	}
	public void setParentDepartmentId(int parentDepartmentId) {
		this.parentDepartmentId = parentDepartmentId;
	}
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	@Override
	public String toString() {
		return this.name;
	}
	
	public static Department2 parse(String jsonData) {
		return JSON.parseObject(jsonData, Department2.class);
	}
	
	/**
	 * The TypeReference keeps the element type, so fastjson builds Department2 instances rather
	 * than generic JSON objects.
	 */
	public static List<Department2> parseList(String jsonData) {
		return JSON.parseObject(jsonData, new TypeReference<List<Department2>>(){});
	}
}
