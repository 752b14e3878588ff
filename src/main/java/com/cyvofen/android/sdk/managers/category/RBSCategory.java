/*
 * Plain bean holding a category's id and name, filled through its setters. It is Serializable, so
 * it can be put into a Bundle or Intent extra.
 */
package com.cyvofen.android.sdk.managers.category;

import java.io.Serializable;

/**
 * A merchant category read from the local database.
 */
public class RBSCategory implements Serializable {

	private String id;
	private String name;

	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
}
