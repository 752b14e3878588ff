/*
 * Carries one page of a list result from the HTTP layer to its caller. The constructor sets the
 * value, count and links once, and there are no setters. The links map is returned as held, so a
 * caller finds the next page by a key such as "rel=next".
 */
package com.cyvofen.android.sdk.managers;

import java.util.Map;

/**
 * One page of a list: the parsed value, the X-Records count and the Link header's entries
 * (keys such as "rel=next").
 */
public class RBSPagedResponse<T> {

	/**
	 * Parsed body of the page, of whatever type the request was parsed into.
	 */
	private T value;
	private int count;
	private Map<String, String> links;

	public RBSPagedResponse(T value, int count, Map<String, String> links) {
		this.value = value;
		this.count = count;
		this.links = links;
	}

	public T getValue() {
		return value;
	}

	public int getCount() {
		return count;
	}

	public Map<String, String> getLinks() {
		return links;
	}
}
