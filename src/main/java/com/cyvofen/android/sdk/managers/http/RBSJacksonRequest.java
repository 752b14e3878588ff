/*
 * Bridges Volley and Jackson. Volley calls getParams for the form body and parseNetworkResponse on
 * its worker thread. The parsed value then reaches deliverResponse, which hands it to the
 * listener. A parse failure goes to the error listener instead. The two public constructors both
 * funnel into one private constructor. Each leaves exactly one of clazz and typeRef set, which
 * decides how the body is parsed.
 */
package com.cyvofen.android.sdk.managers.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Volley request whose JSON body is parsed with Jackson into a class or a TypeReference. Its
 * params are sent as the form body of POST and PUT.
 */
public class RBSJacksonRequest<T> extends Request<T> {

	/**
	 * One static mapper serves every request, so all of them share its configuration.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private final Class<T> clazz;
	/**
	 * Used only when clazz is null, for generic targets such as lists that a Class cannot express.
	 */
	private final TypeReference typeRef;
	private final Map<String, String> params;
	private final Response.Listener<T> listener;

	public RBSJacksonRequest(int method, String url, Class<T> clazz, Map<String, String> params,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		this(method, url, clazz, null, params, listener, errorListener);
	}

	public RBSJacksonRequest(int method, String url, TypeReference typeRef, Map<String, String> params,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		this(method, url, null, typeRef, params, listener, errorListener);
	}

	/**
	 * Only reachable from the two public constructors, which guarantees one of clazz or typeRef is
	 * null and the other was supplied by the caller.
	 */
	private RBSJacksonRequest(int method, String url, Class<T> clazz, TypeReference typeRef,
			Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.clazz = clazz;
		this.typeRef = typeRef;
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	/**
	 * An empty body parses to null.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			T result = null;
			if (response.data != null && response.data.length > 0) {
				// The body is always decoded as UTF-8, whatever charset the response headers name.
				String json = new String(response.data, "UTF-8");
				// The typeRef result is cast unchecked; a mismatch between T and the TypeReference
				// surfaces later as a ClassCastException in the listener, not here.
				result = clazz != null ? mapper.readValue(json, clazz) : (T) mapper.readValue(json, typeRef);
			}
			// Cache headers are parsed so Volley can apply its own caching to the parsed result.
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Any failure, including malformed JSON or a shape that does not match the target,
			// becomes a ParseError for the error listener.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}
}
