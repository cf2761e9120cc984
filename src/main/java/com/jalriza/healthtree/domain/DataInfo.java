/*
 * Holds one day of a schedule: a date id, weekday and date text, morning and afternoon
 * StoppingAdmissionBean slots, and whether each half-day is selected. It implements Serializable,
 * so instances can pass through Java serialization. The selection flags are Boolean objects, so
 * they stay null unless the full constructor or a setter supplies them.
 */
package com.jalriza.healthtree.domain;

import java.io.Serializable;

public class DataInfo implements Serializable{

	/**
	 * A fixed version number, so serialized instances are matched against this value rather than a
	 * computed one.
	 */
	private static final long serialVersionUID = 1L;
	private String id;//日期id
	private String xingqi;//星期
	private String riqi;//日期
	private StoppingAdmissionBean am;// 上午的停诊排班信息
	private StoppingAdmissionBean pm;// 下午的停诊排班信息
	private Boolean isSelectAm; // 是否选中上午
	private Boolean isSelectPm;// 是否选中下午
	
	public DataInfo(){
		
	}
	
	public DataInfo(String id,String xingqi, String riqi, StoppingAdmissionBean am,
			StoppingAdmissionBean pm, Boolean isSelectAm, Boolean isSelectPm) {
		super();
		this.id=id;
		this.xingqi = xingqi;
		this.riqi = riqi;
		this.am = am;
		this.pm = pm;
		this.isSelectAm = isSelectAm;
		this.isSelectPm = isSelectPm;
	}

	
	/**
	 * Builds a placeholder day in which both halves have state "-1". Only the morning slot gets
	 * time and showTime, and id, weekday, date and both flags stay null; for example, new
	 * DataInfo("t", "s") gives getAm().getTime() "t" while getPm() has only its state set.
	 */
	public DataInfo(String time, String showTime) {
		super();
		StoppingAdmissionBean am = new StoppingAdmissionBean();// 上午的停诊排班信息
		am.setState("-1");
		am.setTime(time);
		am.setShowTime(showTime);
		StoppingAdmissionBean pm = new StoppingAdmissionBean();// 下午的停诊排班信息
		pm.setState("-1");
		
		this.setAm(am);
		this.setPm(pm);
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getXingqi() {
		return xingqi;
	}
	public void setXingqi(String xingqi) {
		this.xingqi = xingqi;
	}
	public String getRiqi() {
		return riqi;
	}
	public void setRiqi(String riqi) {
		this.riqi = riqi;
	}
	public StoppingAdmissionBean getAm() {
		return am;
	}
	public void setAm(StoppingAdmissionBean am) {
		this.am = am;
	}
	public StoppingAdmissionBean getPm() {
		return pm;
	}
	public void setPm(StoppingAdmissionBean pm) {
		this.pm = pm;
	}
	/**
	 * May return null, so unboxing it directly in a condition throws NullPointerException when the
	 * flag was never set.
	 */
	public Boolean getIsSelectAm() {
		return isSelectAm;
	}
	public void setIsSelectAm(Boolean isSelectAm) {
		this.isSelectAm = isSelectAm;
	}
	public Boolean getIsSelectPm() {
		return isSelectPm;
	}
	public void setIsSelectPm(Boolean isSelectPm) {
		this.isSelectPm = isSelectPm;
	}

}
