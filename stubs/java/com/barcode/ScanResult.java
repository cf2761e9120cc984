/*
 * Stand-in for the barcode scanner library result: the decoded text.
 */
package com.barcode;

public class ScanResult {

	public final String content;

	public ScanResult(String content) {
		this.content = content;
	}
}
