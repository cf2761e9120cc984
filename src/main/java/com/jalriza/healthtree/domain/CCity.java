package com.jalriza.healthtree.domain;

/**
 * A city (id and name) of a province; id "-1" stands for the whole province.
 */
public class CCity extends CIdName {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		// List popups show an item by its toString(), so only the name is shown.
		return this.name;
	}
}
