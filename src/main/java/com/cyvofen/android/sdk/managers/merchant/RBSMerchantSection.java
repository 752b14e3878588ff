/*
 * Describes one letter group in a flat merchant list. The name and first row are fixed at
 * construction. The count is set afterwards, once the run's end is known, and stays 0 until then.
 */
package com.cyvofen.android.sdk.managers.merchant;

/**
 * A run of merchants that share a first letter: its name, the index of its first row and its
 * number of rows.
 */
public class RBSMerchantSection {

	private String name;
	private int startingIndex;
	private int count;

	/**
	 * E.g. three "A" rows at 0–2 give a section starting at 0 with count 3, and the "B" section
	 * then starts at 3.
	 */
	public RBSMerchantSection(String name, int startingIndex) {
		this.name = name;
		this.startingIndex = startingIndex;
	}

	public String getName() {
		return name;
	}

	public int getStartingIndex() {
		return startingIndex;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
