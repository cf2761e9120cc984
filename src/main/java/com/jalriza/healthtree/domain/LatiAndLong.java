package com.jalriza.healthtree.domain;

/**
 * Holds a latitude and longitude pair as plain strings, with no parsing or range checks on either
 * value.
 */
public class LatiAndLong {
    private String latitude;
    private String longitude;
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
    
}
