/*
 * Jackson mix-in that lets a pair type be read and written through fields named first and second.
 */
package com.rennozo.android.jackson;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings("unused")
public abstract class PairMixIn<K, V> {

	@JsonCreator
	PairMixIn(@JsonProperty("first") K first, @JsonProperty("second") V second) {}

	@JsonProperty
    K first;

	@JsonProperty
    V second;

}
