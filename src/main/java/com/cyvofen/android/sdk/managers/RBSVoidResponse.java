/*
 * Target type that absorbs every field of a response body whose content is ignored.
 */
package com.cyvofen.android.sdk.managers;

import org.codehaus.jackson.annotate.JsonAnySetter;

public class RBSVoidResponse {

	@JsonAnySetter()
	public void handleUnknown(String key, Object value) { }

}
