package com.soldevex.loyalty.tools.httprequest.requests.general;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * The request class for getting the FAQ page.
 */
public class GetCLiQQFAQRequest extends StringRequest {

    /**
     * @param responseListener Response listener for Volley.
     * @param errorListener    Error listener for Volley.
     */
    public GetCLiQQFAQRequest(Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // Plain GET; the body is handed to the listener as a raw string.
        super("https://www.shop.example/faq/", responseListener, errorListener);
    }

}
