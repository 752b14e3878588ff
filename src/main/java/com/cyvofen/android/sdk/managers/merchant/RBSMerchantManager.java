/*
 * Builds requests for a REST API covering offers, merchants, products, places, regions, favorites
 * and share or purchase links, sends them through the shared RBSHttpManager, and hands the results
 * back to caller-supplied listeners. Each public method follows the same path. Where a signed-in
 * user is needed, it first checks storeManager's user token and fails synchronously if there is
 * none. It then assembles a relative URI and a parameter map and calls executeRequest with a
 * Jackson TypeReference for decoding and an anonymous listener. That listener reshapes the decoded
 * result into a paged response, a first element, a link URL or null, and passes success through
 * executeOnMain and failure through failOnMain.
 */
package com.cyvofen.android.sdk.managers.merchant;

import android.content.Context;

import com.android.volley.Request;
import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSLink;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.RBSVoidResponse;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.http.RBSHttpManager;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * Product API Requests
 */
public class RBSMerchantManager extends RBSBaseManager {

	/**
	 * Chooses the link_type value sent to the links endpoint: Purchase maps to "purchase", and any
	 * other value, Share included, maps to "share".
	 */
	public enum LinkPurpose {
		Share, Purchase
	}

	private Context context;
	/**
	 * Carries every outgoing request; each method that gets past its early checks calls
	 * executeRequest on it.
	 */
	private RBSHttpManager httpManager;
	/**
	 * Source of the user token. A null token blocks the favorite calls, the link calls, and the
	 * listings when a favorites filter is requested.
	 */
	private RBSStoreManager storeManager;
	/**
	 * Builds RennozoException instances from RBSErrorType codes, both for the local NotAuthorized
	 * rejections and for empty server responses reported as Server errors.
	 */
	private RennozoErrorManager errorManager;

	/**
	 * Stores the collaborators without checking them for null. The request methods dereference
	 * httpManager, storeManager and errorManager later, so a null here only surfaces when one of
	 * those is called.
	 */
	public RBSMerchantManager(Context context, RBSHttpManager httpManager, RBSStoreManager storeManager,
			RennozoErrorManager errorManager) {
		this.context = context;
		this.httpManager = httpManager;
		this.storeManager = storeManager;
		this.errorManager = errorManager;
	}

	/**
	 * Relative endpoint paths. Templates containing %s are filled with an id through
	 * String.format, so FAVORITE_MERCHANT_URI with "42" becomes "merchants/42/favorite"; the id is
	 * inserted verbatim with no URL encoding.
	 */
	private static String MERCHANTS_URI = "merchants";
    private static String MERCHANT_URI = "merchants/%s";
	private static String PRODUCTS_URI = "products";
    private static String PRODUCT_URI = "products/%s";
    private static String LINKS_URI = "links";
    private static String OFFERS_URI = "offers";
    private static String FAVORITE_MERCHANT_URI = "merchants/%s/favorite";
    private static String FAVORITE_OFFER_URI = "offers/%s/favorite";
    private static String FAVORITE_PRODUCT_URI = "products/%s/favorite";
    private static String UNFAVORITE_MERCHANT_URI = "merchants/%s/unfavorite";
    private static String UNFAVORITE_OFFER_URI = "offers/%s/unfavorite";
    private static String UNFAVORITE_PRODUCT_URI = "products/%s/unfavorite";
    private static String PLACES_URI = "places";
    private static String REGIONS_URI = "regions";
    
    public static Integer MERCHANT_PAGE_SIZE = 25;

    /**
     * Fetches one page of offers, optionally filtered to featured, favorite or single-merchant
     * offers, and delivers an RBSPagedResponse carrying the list, the total record count and the
     * server's link map.
     */
    public void offers(int page, int pageSize, final boolean featured, final boolean favorites,
    		final String merchantId, String pageUrl,
                         final Listener<RBSPagedResponse<List<RBSOffer>>> listener) {

    	// Only a favorites request needs a signed-in user. The rejection is delivered straight to
    	// the listener on the calling thread, without going through failOnMain, and no request is
    	// sent.
    	if (storeManager.getUserToken() == null && favorites) {
    		listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
    		return;
    	}

        String uri = RBSMerchantManager.OFFERS_URI;

        final Map<String, String> params = new HashMap<String, String>();
        
        // Callers pass a zero-based page and the query uses one-based numbering, so page 0 is sent
        // as "1" and page 2 as "3".
        Integer oneBasedPage = page +1;
        Integer perPage = pageSize;

        // A non-null pageUrl, such as one taken from an earlier response's links, replaces the URI
        // outright and leaves params empty. The featured, favorites and merchantId arguments are
        // then ignored, so any filters must already be encoded in that URL.
        if (pageUrl == null) {
            params.put("page", oneBasedPage.toString());
            params.put("per_page", perPage.toString());

            if (featured) {
            	params.put("featured", "true");
            }

            if (favorites) {
            	params.put("favorite", "true");
            }

            // A null merchantId sends no merchant_id parameter, so the listing is not narrowed to
            // one merchant.
            if (merchantId != null) {
            	params.put("merchant_id", merchantId);
            }
        } else {
        	uri = pageUrl;
        }

        // The params map is passed even when empty, which happens in the pageUrl case.
        httpManager.executeRequest(uri, Request.Method.GET, params,
        		new RBSHttpManager.Listener<List<RBSOffer>>() {
        			private void onRequestSucceeded(final RBSPagedResponse<List<RBSOffer>> results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			// The decoded list, record count and link map are wrapped together so the
        			// caller can read the total and follow the next or previous page links.
        			@Override
        			public void onSuccess(List<RBSOffer> result, int records,
        					Map<String, String> links) {
        				RBSPagedResponse<List<RBSOffer>> response = new RBSPagedResponse<List<RBSOffer>>(result, records, links);
        				onRequestSucceeded(response);
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<List<RBSOffer>>(){},
        		true);
    }

    /**
     * Joins the items with the separator placed only between them. For example, ["a","b","c"] with
     * "," gives "a,b,c", a single item gives just that item, and an empty list gives "". The first
     * flag is what keeps a separator from appearing before the first item.
     */
    private static String join(List<String> list, String conjunction)
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : list)
        {
            if (first)
            	first = false;
            else
            	sb.append(conjunction);
            sb.append(item);
        }
        return sb.toString();
    }
    
    /**
     * Fetches specific offers by id in a single request. A null or empty id list succeeds
     * immediately with a new empty list on the calling thread and touches no network.
     */
    public void offers(List<String> offerIds, final Listener<List<RBSOffer>> listener) {
    	if (offerIds == null || offerIds.size() == 0) {
    		listener.onSuccess(new ArrayList<RBSOffer>());
    		return;
    	}
    	
    	// All ids go into one path segment, so ["7","9"] becomes "offers/7,9"; the ids are not
    	// escaped.
    	String uri = RBSMerchantManager.OFFERS_URI + "/" + RBSMerchantManager.join(offerIds, ",");
    	
    	 httpManager.executeRequest(uri, Request.Method.GET, null,
                 new RBSHttpManager.Listener<List<RBSOffer>>() {
                     private void onRequestSucceeded(final List<RBSOffer> results) {
                         executeOnMain(new Runnable() {
                             @Override
                             public void run() {
                                 listener.onSuccess(results);
                             }
                         });
                     }

                     private void onException(final RennozoException ex) {
                         failOnMain(listener, ex);
                     }

                     // The record count and link map are discarded; only the list reaches the
                     // caller.
                     @Override
                     public void onSuccess(List<RBSOffer> result, int records,
                                           Map<String, String> links) {
                         onRequestSucceeded(result);
                     }

                     @Override
                     public void onFailure(RennozoException ex) {
                         onException(ex);
                     }
                 },
                 new TypeReference<List<RBSOffer>>(){},
                 true);
    }

    /**
     * Marks or unmarks a merchant as a favorite, choosing the endpoint by the favorite flag, and
     * reports plain completion with a null value.
     */
    public void favoriteMerchant(String merchantId, boolean favorite, final Listener<Void> listener) {

    	// A user token is required for both favoriting and unfavoriting.
    	if (storeManager.getUserToken() == null) {
    		listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
    		return;
    	}

        // The flag picks between the two templates, so merchant "42" with favorite=false becomes
        // "merchants/42/unfavorite".
        String uri = favorite ? FAVORITE_MERCHANT_URI : UNFAVORITE_MERCHANT_URI;

        uri = String.format(uri, merchantId);

        httpManager.executeRequest(uri, Request.Method.GET, null,
        		new RBSHttpManager.Listener<RBSVoidResponse>() {
        			private void onRequestSucceeded(final Void results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			// The body is decoded as RBSVoidResponse only so the HTTP layer has a type; it
        			// is dropped, and the listener receives null.
        			@Override
        			public void onSuccess(RBSVoidResponse result, int records,
        					Map<String, String> links) {
        				onRequestSucceeded(null);
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<RBSVoidResponse>(){},
        		true);
    }

    /**
     * Same favorite/unfavorite flow as favoriteMerchant, but aimed at an offer id through the
     * offers/%s paths.
     */
    public void favoriteOffer(String offerId, boolean favorite, final Listener<Void> listener) {

    	if (storeManager.getUserToken() == null) {
    		listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
    		return;
    	}

        String uri = favorite ? FAVORITE_OFFER_URI : UNFAVORITE_OFFER_URI;

        uri = String.format(uri, offerId);

        httpManager.executeRequest(uri, Request.Method.GET, null,
        		new RBSHttpManager.Listener<RBSVoidResponse>() {
        			private void onRequestSucceeded(final Void results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(RBSVoidResponse result, int records,
        					Map<String, String> links) {
        				onRequestSucceeded(null);
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<RBSVoidResponse>(){},
        		true);
    }

    /**
     * Favorites or unfavorites a product id through the products/%s paths, rejecting locally when
     * no user token is present and returning null on success.
     */
    public void favoriteProduct(String productId, boolean favorite, final Listener<Void> listener) {

    	if (storeManager.getUserToken() == null) {
    		listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
    		return;
    	}

        String uri = favorite ? FAVORITE_PRODUCT_URI : UNFAVORITE_PRODUCT_URI;

        uri = String.format(uri, productId);

        httpManager.executeRequest(uri, Request.Method.GET, null,
        		new RBSHttpManager.Listener<RBSVoidResponse>() {
        			private void onRequestSucceeded(final Void results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(RBSVoidResponse result, int records,
        					Map<String, String> links) {
        				onRequestSucceeded(null);
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<RBSVoidResponse>(){},
        		true);
    }

    /**
     * Loads a single merchant by id. The endpoint is decoded as a list, and the caller gets its
     * first element. No user token is checked here.
     */
    public void merchant(String id, final Listener<RBSMerchant> listener) {
        String uri = MERCHANT_URI;
        uri = String.format(uri, id);

        httpManager.executeRequest(uri, Request.Method.GET, null,
        		new RBSHttpManager.Listener<List<RBSMerchant>>() {
        			private void onRequestSucceeded(final RBSMerchant results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(List<RBSMerchant> result, int records,
        					Map<String, String> links) {
                        // A null or empty list is turned into a Server error and routed through
                        // this listener's own onFailure, so it reaches failOnMain exactly as a
                        // transport failure would. Any elements after the first are ignored.
                        if (result == null || result.size() == 0) {
                            onFailure(errorManager.createException(RBSErrorType.Server.getCode()));
                        } else {
                            onRequestSucceeded(result.get(0));
                        }
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<List<RBSMerchant>>(){},
        		true);
    }

    /**
     * Fetches one page of merchants with optional search, featured, favorite and
     * with-favorite-offers filters, following the same page and pageUrl rules as the paged offers
     * call.
     */
    public void merchants(int page, int pageSize, final boolean featured, final boolean favorites,
    		final boolean withFavorites, final String searchTerm,
    		String pageUrl,
            final Listener<RBSPagedResponse<List<RBSMerchant>>> listener) {

    	// Either favorites or withFavorites requires a user token; a featured or search-only
    	// listing does not.
    	if (storeManager.getUserToken() == null && (favorites || withFavorites)) {
    		listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
    		return;
    	}

        String uri = RBSMerchantManager.MERCHANTS_URI;

        final Map<String, String> params = new HashMap<String, String>();
        
        Integer oneBasedPage = page +1;
        Integer perPage = pageSize;

        if (pageUrl == null) {
        	// An empty search string is treated like null, so no search parameter is sent.
        	if (searchTerm != null && searchTerm.length() > 0) {
        		params.put("search", searchTerm);
        	}

            params.put("page", oneBasedPage.toString());
            params.put("per_page", perPage.toString());

            if (featured) {
            	params.put("featured", "true");
            }

            if (favorites) {
            	params.put("favorite", "true");
            }

            // This is a separate query flag from favorite: it filters on favorite_offers rather
            // than on favorited merchants.
            if (withFavorites) {
            	params.put("with_favorite_offers", "true");
            }

        } else {
        	uri = pageUrl;
        }

        httpManager.executeRequest(uri, Request.Method.GET, params,
        		new RBSHttpManager.Listener<List<RBSMerchant>>() {
        			private void onRequestSucceeded(final RBSPagedResponse<List<RBSMerchant>> results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(List<RBSMerchant> result, int records,
        					Map<String, String> links) {
        				RBSPagedResponse<List<RBSMerchant>> response = new RBSPagedResponse<List<RBSMerchant>>(result, records, links);
        				onRequestSucceeded(response);
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<List<RBSMerchant>>(){},
        		true);
    }

    /**
     * Lists places around a point within the given radius, with no token check and no paging. The
     * coordinates are rendered through Double.toString, so latitude 52.5 and longitude 13.4 give
     * lat_lon "52.5,13.4", and radius 2.0 gives distance "2.0".
     */
    public void localMerchants(double latitude, double longitude, double radius, final Listener<List<RBSPlace>> listener) {
    	String uri = PLACES_URI;

    	final Map<String, String> params = new HashMap<String, String>();

    	params.put("lat_lon", String.format("%s,%s", Double.toString(latitude), Double.toString(longitude)));
    	params.put("distance", Double.toString(radius));

        // This call passes a trailing true to executeRequest where regions passes false; the
        // effect of that argument is defined in RBSHttpManager.
        httpManager.executeRequest(uri, Request.Method.GET, params,
        		new RBSHttpManager.Listener<List<RBSPlace>>() {
        			private void onRequestSucceeded(final List<RBSPlace> results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(List<RBSPlace> result, int records,
        					Map<String, String> links) {
        				onRequestSucceeded(result);
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<List<RBSPlace>>(){},
        		true,
        		true);
    }

    /**
     * Queries the regions endpoint with the same lat_lon and distance parameters as
     * localMerchants, and returns the decoded list unpaged.
     */
    public void regions(double latitude, double longitude, double radius, final Listener<List<RBSRegion>> listener) {
    	String uri = REGIONS_URI;

    	final Map<String, String> params = new HashMap<String, String>();

    	params.put("lat_lon", String.format("%s,%s", Double.toString(latitude), Double.toString(longitude)));
    	params.put("distance", Double.toString(radius));

        httpManager.executeRequest(uri, Request.Method.GET, params,
        		new RBSHttpManager.Listener<List<RBSRegion>>() {
        			private void onRequestSucceeded(final List<RBSRegion> results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(List<RBSRegion> result, int records,
        					Map<String, String> links) {
        				onRequestSucceeded(result);
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<List<RBSRegion>>(){},
        		true,
        		false);
    }

    /**
     * Fetches one page of products with optional search, EAN, featured and favorite filters. Only
     * a favorites request requires a user token.
     */
    public void products(int page, int pageSize, final boolean featured, final boolean favorites,
    		final String searchTerm, final String ean,
    		String pageUrl,
            final Listener<RBSPagedResponse<List<RBSProduct>>> listener) {

    	if (storeManager.getUserToken() == null && favorites) {
    		listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
    		return;
    	}

        String uri = RBSMerchantManager.PRODUCTS_URI;

        final Map<String, String> params = new HashMap<String, String>();
        
        Integer oneBasedPage = page +1;
        Integer perPage = pageSize;

        // As with the other listings, a supplied pageUrl replaces the URI and every filter
        // argument is skipped.
        if (pageUrl == null) {
            
        	if (searchTerm != null && searchTerm.length() > 0) {
        		params.put("search", searchTerm);
        	}

        	// An empty ean counts as absent. Search and ean can both be sent in the same request.
        	if (ean != null && ean.length() > 0) {
        		params.put("ean", ean);
        	}

            params.put("page", oneBasedPage.toString());

            if (featured) {
            	params.put("featured", "true");
            }

            if (favorites) {
            	params.put("favorite", "true");
            }

        } else {
        	uri = pageUrl;
        }

        httpManager.executeRequest(uri, Request.Method.GET, params,
        		new RBSHttpManager.Listener<List<RBSProduct>>() {
        			private void onRequestSucceeded(final RBSPagedResponse<List<RBSProduct>> results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(List<RBSProduct> result, int records,
        					Map<String, String> links) {
        				RBSPagedResponse<List<RBSProduct>> response = new RBSPagedResponse<List<RBSProduct>>(result, records, links);
        				onRequestSucceeded(response);
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<List<RBSProduct>>(){},
        		true);
    }

    /**
     * Batch-loads products by id as a comma-joined path segment, so ["3","5"] becomes
     * "products/3,5". A null or empty list returns an empty list immediately on the calling
     * thread.
     */
    public void products(List<String> productIds, final Listener<List<RBSProduct>> listener) {
    	if (productIds == null || productIds.size() == 0) {
    		listener.onSuccess(new ArrayList<RBSProduct>());
    		return;
    	}

    	String uri = RBSMerchantManager.PRODUCTS_URI + "/" + RBSMerchantManager.join(productIds, ",");

    	 httpManager.executeRequest(uri, Request.Method.GET, null,
                 new RBSHttpManager.Listener<List<RBSProduct>>() {
                     private void onRequestSucceeded(final List<RBSProduct> results) {
                         executeOnMain(new Runnable() {
                             @Override
                             public void run() {
                                 listener.onSuccess(results);
                             }
                         });
                     }

                     private void onException(final RennozoException ex) {
                         failOnMain(listener, ex);
                     }

                     @Override
                     public void onSuccess(List<RBSProduct> result, int records,
                                           Map<String, String> links) {
                         onRequestSucceeded(result);
                     }

                     @Override
                     public void onFailure(RennozoException ex) {
                         onException(ex);
                     }
                 },
                 new TypeReference<List<RBSProduct>>(){},
                 true);
    }

    /**
     * Loads one product by id and delivers the first element of the decoded list.
     */
    public void product(String productId, final Listener<RBSProduct> listener) {
        String uri = PRODUCT_URI;
        uri = String.format(uri, productId);

        httpManager.executeRequest(uri, Request.Method.GET, null,
        		new RBSHttpManager.Listener<List<RBSProduct>>() {
        			private void onRequestSucceeded(final RBSProduct results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(List<RBSProduct> result, int records,
        					Map<String, String> links) {
                        // For a list size, <= 0 behaves the same as == 0. A null or empty result
                        // becomes a Server error routed through onFailure and then failOnMain.
                        if (result == null || result.size() <= 0) {
                            onFailure(errorManager.createException(RBSErrorType.Server.getCode()));
                        } else {
                            onRequestSucceeded(result.get(0));
                        }
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
                new TypeReference<List<RBSProduct>>(){}, true);
    }

    /**
     * Asks the server to create a share or purchase link for a merchant with a POST, and delivers
     * the URL of the first RBSLink returned. A user token is required.
     */
    public void linkForMerchant(RBSMerchant merchant, LinkPurpose purpose, String sourceLocation, final Listener<String> listener) {
    	if (storeManager.getUserToken() == null) {
    		listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
    		return;
    	}

    	String uri = LINKS_URI;

    	final Map<String, String> params = new HashMap<String, String>();

    	if (purpose == LinkPurpose.Purchase) {
    		params.put("link_type", "purchase");
    	} else {
    		params.put("link_type", "share");
    	}

    	// linkable_type tells the server which kind of entity linkable_id refers to; together they
    	// identify the merchant being linked.
    	params.put("linkable_type", "Merchant");
    	// sourceLocation is stored unchanged, null included; how a null value is sent is up to
    	// RBSHttpManager.
    	params.put("source", sourceLocation);
    	params.put("linkable_id", merchant.getId());

        httpManager.executeRequest(uri, Request.Method.POST, params,
        		new RBSHttpManager.Listener<List<RBSLink>>() {
        			private void onRequestSucceeded(final String results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			// Only the first link's URL is used. An empty list is reported as a Server
        			// error through onException, which leads to the same failOnMain path as a
        			// transport failure.
        			@Override
        			public void onSuccess(List<RBSLink> result, int records, Map<String,String> links) {
        				if (result.size() > 0) {
        					RBSLink link = result.get(0);
        					onRequestSucceeded(link.getUrl());
        					return;
        				}

        				onException(errorManager.createException(RBSErrorType.Server.getCode()));
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<List<RBSLink>>(){},
        		true);
    }

    /**
     * Creates a link for a product comparison. It is sent as linkable_type "Product" with the
     * comparison's own id, so the server sees the same shape of request as the RBSProduct
     * overload.
     */
    public void linkForProduct(RBSProductComparison product, LinkPurpose purpose, String sourceLocation, final Listener<String> listener) {
    	if (storeManager.getUserToken() == null) {
    		listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
    		return;
    	}

    	String uri = LINKS_URI;

    	final Map<String, String> params = new HashMap<String, String>();

    	if (purpose == LinkPurpose.Purchase) {
    		params.put("link_type", "purchase");
    	} else {
    		params.put("link_type", "share");
    	}

    	params.put("linkable_type", "Product");
    	params.put("source", sourceLocation);
    	params.put("linkable_id", product.getId());

        // The POST carries link_type, linkable_type, source and linkable_id in params.
        httpManager.executeRequest(uri, Request.Method.POST, params,
        		new RBSHttpManager.Listener<List<RBSLink>>() {
        			private void onRequestSucceeded(final String results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(List<RBSLink> result, int records, Map<String,String> links) {
        				if (result.size() > 0) {
        					RBSLink link = result.get(0);
        					onRequestSucceeded(link.getUrl());
        					return;
        				}

         				onException(errorManager.createException(RBSErrorType.Server.getCode()));
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<List<RBSLink>>(){},
        		true);
    }

    /**
     * Overload for a plain RBSProduct. The request differs from the comparison overload only in
     * where linkable_id comes from, since both use linkable_type "Product".
     */
    public void linkForProduct(RBSProduct product, LinkPurpose purpose, String sourceLocation, final Listener<String> listener) {
    	if (storeManager.getUserToken() == null) {
    		listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
    		return;
    	}

    	String uri = LINKS_URI;

    	final Map<String, String> params = new HashMap<String, String>();

    	if (purpose == LinkPurpose.Purchase) {
    		params.put("link_type", "purchase");
    	} else {
    		params.put("link_type", "share");
    	}

    	params.put("linkable_type", "Product");
    	params.put("source", sourceLocation);
    	params.put("linkable_id", product.getId());

        httpManager.executeRequest(uri, Request.Method.POST, params,
        		new RBSHttpManager.Listener<List<RBSLink>>() {
        			private void onRequestSucceeded(final String results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(List<RBSLink> result, int records, Map<String,String> links) {
        				// The URL of the first link is handed to the caller through executeOnMain;
        				// an empty response fails with a Server error code.
        				if (result.size() > 0) {
        					RBSLink link = result.get(0);
        					onRequestSucceeded(link.getUrl());
        					return;
        				}

        				onException(errorManager.createException(RBSErrorType.Server.getCode()));
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<List<RBSLink>>(){},
        		true);
    }

    /**
     * Creates a share or purchase link for an offer, sent as linkable_type "Offer" with
     * offer.getId(). A user token must be present, and the first returned link's URL is delivered.
     */
    public void linkForOffer(RBSOffer offer, LinkPurpose purpose, String sourceLocation, final Listener<String> listener) {
    	if (storeManager.getUserToken() == null) {
    		listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
    		return;
    	}

    	String uri = LINKS_URI;

    	final Map<String, String> params = new HashMap<String, String>();

    	if (purpose == LinkPurpose.Purchase) {
    		params.put("link_type", "purchase");
    	} else {
    		params.put("link_type", "share");
    	}

    	params.put("linkable_type", "Offer");
    	params.put("source", sourceLocation);
    	params.put("linkable_id", offer.getId());

        httpManager.executeRequest(uri, Request.Method.POST, params,
        		new RBSHttpManager.Listener<List<RBSLink>>() {
        			private void onRequestSucceeded(final String results) {
        				executeOnMain(new Runnable() {
        					@Override
        					public void run() {
        						listener.onSuccess(results);
        					}});
        			}

        			private void onException(final RennozoException ex) {
        				failOnMain(listener, ex);
        			}

        			@Override
        			public void onSuccess(List<RBSLink> result, int records, Map<String,String> links) {
        				// Any links after the first are ignored, and an empty result fails through
        				// onException with a Server error.
        				if (result.size() > 0) {
        					RBSLink link = result.get(0);
        					onRequestSucceeded(link.getUrl());
        					return;
        				}

        				onException(errorManager.createException(RBSErrorType.Server.getCode()));
        			}

        			@Override
        			public void onFailure(RennozoException ex) {
        				onException(ex);
        			}
        		},
        		new TypeReference<List<RBSLink>>(){},
        		true);
    }
}
