/*
 * Checks the Jackson-backed Volley request's parsing in isolation. A small subclass exposes
 * parseNetworkResponse and feeds it a raw body, and a plain Application keeps the app's own
 * start-up from running.
 */
package com.cyvofen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.cyvofen.android.sdk.managers.http.RBSJacksonRequest;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RBSJacksonRequestTest {

    private static class OffersRequest extends RBSJacksonRequest<List<RBSOffer>> {
        OffersRequest() {
            // Method 0 is Volley's GET. No network call is made, so the remaining collaborators
            // are null.
            super(0, "http://localhost/offers", new TypeReference<List<RBSOffer>>() {}, null, null, null);
        }

        Response<List<RBSOffer>> parse(String body) {
            return parseNetworkResponse(new NetworkResponse(body.getBytes()));
        }
    }

    @Test
    public void parsesAnArrayIntoATypeReferenceList() {
        Response<List<RBSOffer>> response = new OffersRequest()
                .parse("[{\"id\":\"7\",\"offer_types\":[{\"name\":\"Free Shipping\"}],\"extra\":1},{\"id\":\"8\"}]");

        assertTrue(response.isSuccess());
        assertEquals(2, response.result.size());
        assertEquals("7", response.result.get(0).getId());
        assertEquals("Free Shipping", response.result.get(0).getOfferType());
        assertEquals("Deal", response.result.get(1).getOfferType());
    }

    @Test
    public void reportsAMalformedBodyAsAnError() {
        Response<List<RBSOffer>> response = new OffersRequest().parse("[{\"id\":");

        assertFalse(response.isSuccess());
        // A truncated body yields a failed response holding a ParseError instead of throwing.
        assertTrue(response.error instanceof ParseError);
    }
}
