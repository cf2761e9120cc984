/*
 * Builds top-level departments from JSON with fastjson, adding parent id, order id and a nested
 * list of Department2 entries to the name inherited from CIdName.
 */
package com.jalriza.healthtree.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

public class Department extends CIdName {
	private static final long serialVersionUID = 1L;
	private int parentDepartmentId;
	private int orderId;
	private List<Department2> subclasses;// 二级科室
	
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
	public List<Department2> getSubclasses() {
		return subclasses;
	}
	public void setSubclasses(List<Department2> subclasses) {
		this.subclasses = subclasses;
	}
	/**
	 * Returns only the inherited name, so anything that shows the object through toString shows
	 * just the name.
	 */
	@Override
	public String toString() {
		return this.name;
	}
	public static Department parse(String jsonData) {
		return JSON.parseObject(jsonData, Department.class);
	}
	
	/**
	 * The anonymous TypeReference subclass hands fastjson the full List<Department> type, so each
	 * element and its subclasses list are built as typed objects rather than generic JSON objects.
	 */
	public static List<Department> parseList(String jsonData) {
		return JSON.parseObject(jsonData, new TypeReference<List<Department>>(){});
	}
}
