/*
 * Stand-in for the barcode scanner library callback.
 */
package com.barcode;

public interface ScanCallBack {

	void onSuccess(ScanResult scanResult);

	void onFail(String reason);
}
