package com.jalriza.healthtree.domain;

/**
 * A department (id and name) as the department lists of the free consultation give it, used for
 * both the outer and the inner level.
 */
public class CFirstRoom extends CIdName {
	private static final long serialVersionUID = 1L;
}
