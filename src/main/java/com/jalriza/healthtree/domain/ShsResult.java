package com.jalriza.healthtree.domain;

/**
 * One answer of the back end: ret, errcode, errmsg and data, as RequestFactory reads them.
 */
public class ShsResult {

	private boolean ret;
	private int errcode;
	private String errmsg;
	private Object data;

	public boolean isRet() {
		return ret;
	}

	public void setRet(boolean ret) {
		this.ret = ret;
	}

	public int getErrcode() {
		return errcode;
	}

	public void setErrcode(int errcode) {
		this.errcode = errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
