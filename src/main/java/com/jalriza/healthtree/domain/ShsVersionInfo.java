package com.jalriza.healthtree.domain;

/**
 * Newest client version announced by the back end in the "upgrade-info" response header, e.g.
 * {"version":"2.1","updatelevel":1,"detail":"..."}. updatelevel 0 means no prompt, 3 a forced
 * update; detail holds the encoded prompt lines.
 */
public class ShsVersionInfo {

	private String version;
	private int updatelevel;
	private String detail;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getUpdatelevel() {
		return updatelevel;
	}

	public void setUpdatelevel(int updatelevel) {
		this.updatelevel = updatelevel;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
