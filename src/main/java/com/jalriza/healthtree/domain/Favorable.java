package com.jalriza.healthtree.domain;

/**
 * A coupon that can be used on a payment. fee is the amount as text ("0" for the "no coupon"
 * choice), title its name and couponId the id sent with the payment.
 */
public class Favorable {
	private String couponId;
	private String fee;
	private String title;

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
