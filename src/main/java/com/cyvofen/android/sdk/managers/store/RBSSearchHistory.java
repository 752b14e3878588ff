/*
 * Plain Serializable bean for one search-history entry. The scan flag separates barcode scans from
 * typed searches, and ean is filled for scans.
 */
package com.cyvofen.android.sdk.managers.store;

import java.io.Serializable;

/**
 * A past search: the text searched for, and for a scan its EAN.
 */
public class RBSSearchHistory implements Serializable {

	private String name;
	private boolean scan;
	private String ean;

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public void setScan(boolean scan) {
		this.scan = scan;
	}
	public boolean isScan() {
		return scan;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}
	public String getEan() {
		return ean;
	}
}
