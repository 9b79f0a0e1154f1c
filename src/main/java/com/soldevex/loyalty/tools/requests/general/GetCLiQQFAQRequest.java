/*
 * Fetches the FAQ page as plain text from a fixed URL with a GET, passing the body to the listener
 * or the failure to the error listener.
 */
package com.soldevex.loyalty.tools.requests.general;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * Returns the HTML data for the FAQ
 */
public class GetCLiQQFAQRequest extends StringRequest {
    public GetCLiQQFAQRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super("https://www.shop-portal.example/faq/", listener, errorListener);
    }
}
