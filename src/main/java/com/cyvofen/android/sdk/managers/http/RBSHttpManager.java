/*
 * Builds and queues Volley HTTP requests against a base URL or a database URL, decoding replies
 * with a Jackson request type into a Class or TypeReference. Each request adds a form content type
 * and a Bearer token chosen from the store manager, and uses one ResponseListener as both success
 * and error callback. Before a reply is decoded, that listener receives its headers, from which it
 * reads a record count and a Link map for paging. Successes are handed to the listener on the base
 * pool thread; HTTP errors become NotAuthorized or Server exceptions with the raw status and body
 * as the cause.
 */
package com.cyvofen.android.sdk.managers.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class RBSHttpManager extends RBSBaseManager {
	/**
	 * Unlike the base Listener, success also reports the X-Records count and the links parsed from
	 * the Link header.
	 */
	public interface Listener<T> {
		public void onFailure(RennozoException exception);

		public void onSuccess(T response, int records, Map<String,String> links);
	}

	/**
	 * 60000 ms, the timeout of the first attempt.
	 */
	private static int DEFAULT_TIMEOUT_MS = 60000;
	/**
	 * Tag used by cancelRequests when it is given an empty string.
	 */
	public static final String TAG = "Default";

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private String baseUrl;
	private String baseDbUrl;
	private RennozoErrorManager errorManager;
	private RBSStoreManager storeManager;

	/**
	 * One instance serves a single request; its headers field must be set by parseNetworkResponse
	 * before Volley delivers onResponse.
	 */
	protected class ResponseListener<T> implements com.android.volley.Response.Listener<T>,
			com.android.volley.Response.ErrorListener {
		private Listener listener;
		private Map<String, String> headers;

		public ResponseListener(Listener listener) {
			this.listener = listener;
		}

		@Override
		public void onResponse(final T response) {
			final Map<String, String> links = new HashMap<String, String>();
			if (headers.containsKey("Link")) {
				try {
					List<String> elements = Arrays.asList(headers.get("Link").replace("\"", "").replace(" ", "")
							.replace("<", "").replace(">", "").split(","));
					for (String s : elements) {
						List<String> keyValue = Arrays.asList(s.split(";"));
						// Pieces that do not split into exactly a URL and a rel part are skipped.
						if (keyValue.size() == 2) {
							links.put(keyValue.get(1), keyValue.get(0));
						}
					}
				} catch (Exception ex) {}
			}

			int records = 0;
			// A missing or non-numeric X-Records header leaves the count at 0.
			if (headers.containsKey("X-Records")) {
				try {
					records = Integer.parseInt(headers.get("X-Records"));
				} catch (Exception ex) {}
			}
			final int recordsFinal = records;

			// The listener runs on the manager's pool thread, not on Volley's delivery thread, so
			// UI work there must be posted to the main thread.
			executeAsync(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(response, recordsFinal, links);
				}
			});
		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			Log.e("RBSHttpManager", "onErrorResponse", volleyError.getCause());
			// Save the body of the error to the exception...
			String bodyError = "";
			try {
				// With no network response, as on a timeout or lost connection, this throws, the
				// error is swallowed and the body stays empty.
				bodyError = new String(volleyError.networkResponse.data, "UTF-8");
				RennozoLog.d("RBSHttpManager", "onErrorResponse", bodyError);
			} catch (Exception ex) {}

			// The status falls back to 0 when no response arrived.
			RennozoException throwable = new RBSHttpException(volleyError.networkResponse == null ? 0
					: volleyError.networkResponse.statusCode, bodyError);

			RennozoException exception;
			// Only HTTP 401 maps to NotAuthorized (2002); every other failure, including no
			// response at all, maps to Server (2001).
			if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
				exception = errorManager.createException(RBSErrorType.NotAuthorized.getCode());
			} else {
				exception = errorManager.createException(RBSErrorType.Server.getCode());
			}
			// The raw status and body stay reachable through getCause for callers that need them.
			exception.initCause(throwable);
			listener.onFailure(exception);
		}

		public void setHeaders(Map<String, String> headers) {
			this.headers = headers;
		}
	}

	private Map<String, String> getStandardHeaders() {
		Map<String, String> headerParams = new HashMap<String, String>();
		// Every request sends a form-encoded content type, whatever its method.
		headerParams.put("Content-Type", "application/x-www-form-urlencoded");
		return headerParams;
	}

	public RBSHttpManager(Context context, String baseUrl, String baseDbUrl, RennozoErrorManager errorManager,
			RBSStoreManager storeManager) {
		requestQueue = Volley.newRequestQueue(context);
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			// LruCache counts entries by default, so at most 10 bitmaps are held before the least
			// recently used is evicted.
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}

			@Override
			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}
		});
		this.baseUrl = baseUrl;
		this.baseDbUrl = baseDbUrl;
		this.errorManager = errorManager;
		this.storeManager = storeManager;
	}

	/**
	 * Uses baseUrl and lets the application token take priority over the user token.
	 */
	public <T> void executeRequest(String serviceUrlPath, int method, Map<String, String> params, Listener listener,
			Class<T> clazz, boolean force) {
		executeRequest(serviceUrlPath, method, params, listener, clazz, force, false, false);
	}

	/**
	 * Same as above, but sends the user token whenever one is stored.
	 */
	public <T> void executeRequestUserAuth(String serviceUrlPath, int method, Map<String, String> params,
			Listener listener, Class<T> clazz, boolean force) {
		executeRequest(serviceUrlPath, method, params, listener, clazz, force, false, true);
	}

	/**
	 * When db is true the path is resolved against baseDbUrl, replacing the baseUrl result.
	 */
	public <T> void executeRequest(String serviceUrlPath, int method, Map<String, String> params, final Listener listener,
			Class<T> clazz, boolean force, boolean db, final boolean authorizeAsUser) {
		try {
			URI uri = this.appendPathToUri(baseUrl, serviceUrlPath);

			if (db) {
				uri = this.appendPathToUri(baseDbUrl, serviceUrlPath);
			}

			// Only GET encodes params into the query string; other methods hand them to the
			// request object.
			if (method == Request.Method.GET) {
				if (params != null && params.size() > 0) {
					uri = this.appendGetParams(params, uri);
				}
			}

			final ResponseListener<T> responseListener = new ResponseListener<T>(listener);

			Request<T> request = new RBSJacksonRequest<T>(method, uri.toString(), clazz, params, responseListener,
					responseListener) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = getStandardHeaders();
					// The user token is used only when authorizeAsUser is set, with no expiry
					// check here; otherwise the application token is used, and with neither token
					// the request has no Authorization header.
					if (storeManager.getUserToken() != null && authorizeAsUser) {
						headers.put("Authorization",
								String.format("Bearer %s", storeManager.getUserToken().getAccessToken()));
					} else if (storeManager.getApplicationToken() != null) {
						headers.put("Authorization",
								String.format("Bearer %s", storeManager.getApplicationToken().getAccessToken()));
					}
					return headers;
				};

				@Override
				public int getMethod() {
					return method;
				};

				@Override
				protected Response<T> parseNetworkResponse(NetworkResponse response) {
					// Volley calls this on its worker thread before delivering the result, which
					// is how ResponseListener gets the headers it reads in onResponse.
					responseListener.setHeaders(response.headers);
					return super.parseNetworkResponse(response);
				}
			};
			// One retry; with a multiplier of 1 Volley doubles the timeout, so the retry waits up
			// to 120 s.
			request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 1, 1f));
			if (force) {
				// Dropping the cached entry for this URL forces a fresh fetch instead of a cached
				// reply.
				requestQueue.getCache().remove(uri.toString());
			}
			if (method != Request.Method.GET) {
				// Only GET replies may be cached.
				request.setShouldCache(false);
			}
			requestQueue.add(request);
		} catch (Exception e) {
			// Any failure while building the request, such as a null uri from appendPathToUri, is
			// reported at once on the caller's thread as a Generic error.
			listener.onFailure(errorManager.createException(RBSErrorType.Generic.getCode()));
		}
	}

	public <T> void executeRequest(String serviceUrlPath, int method, Map<String, String> params, final Listener listener,
			TypeReference typeRef, boolean force) {
		executeRequest(serviceUrlPath, method, params, listener, typeRef, force, false);
	}

	/**
	 * TypeReference variant for generic results such as lists; it has no database URL option.
	 */
	public <T> void executeRequest(String serviceUrlPath, int method, Map<String, String> params, final Listener listener,
			TypeReference typeRef, boolean force, final boolean onlyUseAppToken) {
		try {
			URI uri = this.appendPathToUri(baseUrl, serviceUrlPath);

			if (method == Request.Method.GET) {
				if (params != null && params.size() > 0) {
					uri = this.appendGetParams(params, uri);
				}
			}

			final ResponseListener<T> responseListener = new ResponseListener<T>(listener);

			Request<T> request = new RBSJacksonRequest<T>(method, uri.toString(), typeRef, params,
					responseListener, responseListener) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = getStandardHeaders();
					// The user token is skipped when it has expired or when onlyUseAppToken is
					// set, falling back to the application token.
					if (!onlyUseAppToken && storeManager.getUserToken() != null
							&& !storeManager.getUserToken().isExpired()) {
						headers.put("Authorization",
								String.format("Bearer %s", storeManager.getUserToken().getAccessToken()));
					} else if (storeManager.getApplicationToken() != null) {
						headers.put("Authorization",
								String.format("Bearer %s", storeManager.getApplicationToken().getAccessToken()));
					}
					return headers;
				};

				@Override
				public int getMethod() {
					return method;
				};

				@Override
				protected Response<T> parseNetworkResponse(NetworkResponse response) {
					responseListener.setHeaders(response.headers);
					return super.parseNetworkResponse(response);
				}
			};
			request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 1, 1f));
			if (force) {
				requestQueue.getCache().remove(uri.toString());
			}
			if (method != Request.Method.GET) {
				request.setShouldCache(false);
			}
			requestQueue.add(request);
		} catch (Exception e) {
			listener.onFailure(errorManager.createException(RBSErrorType.Generic.getCode()));
		}
	}
	
	/**
	 * Uri.Builder encodes each name and value, so {q: "a b"} becomes ?q=a%20b, appended after any
	 * query already present.
	 */
	private URI appendGetParams(Map<String, String> params, URI uri) {
		Uri.Builder b = Uri.parse(uri.toString()).buildUpon();

		Iterator<String> iterator = params.keySet().iterator();

		while (iterator.hasNext()) {
			String name = iterator.next();
			String value = params.get(name);
			b.appendQueryParameter(name, value);
		}
		try {
			uri = new URI(b.build().toString());
		} catch (Exception ex) {}
		return uri;
	}

	/**
	 * Result on a malformed URL or URI syntax error is null rather than an exception.
	 */
	public URI appendPathToUri(String uriString, String path) throws Exception {
		URI fullUri = null;
		try {
			String fullUrl = uriString +  path;

			if (path.startsWith("http://") || path.startsWith("https://")) {
				fullUrl = path;
			} else if (!path.startsWith("/")) {
				fullUrl = uriString + "/" + path;
			}

			URL url = new URL(fullUrl);
			// The multi-argument URI constructor quotes characters that are illegal in a URI, such
			// as spaces, which a raw string would reject.
			fullUri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
		} catch (URISyntaxException e) {
		} catch (MalformedURLException e) {}
		return fullUri;
	}

	public URI appendPathToBaseUrl(String path) throws Exception {
		return appendPathToUri(baseUrl, path);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public void cancelRequests(String tag) {
		// An empty tag cancels requests tagged with TAG.
		tag = tag.isEmpty() ? TAG : tag;

		if (requestQueue != null) {
			requestQueue.cancelAll(tag);
		}
	}
}
