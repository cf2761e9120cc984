package com.jalriza.healthtree.domain;

import java.io.Serializable;

/**
 * An id and a name, the shape of the back end's department and area entries. The fields are
 * protected so subclasses such as Department can show the name directly.
 */
public class CIdName implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;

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
}
