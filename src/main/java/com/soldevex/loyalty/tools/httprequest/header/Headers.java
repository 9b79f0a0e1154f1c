package com.soldevex.loyalty.tools.httprequest.header;

import android.util.Base64;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;

/**
 * Header map handed to Volley; the helpers fill it and return it, so calls can be chained.
 */
public class Headers extends HashMap<String, String> {

    /**
     * Only sets Content-Type; callers that also need Authorization must add it themselves.
     */
    public static Headers createJsonHeaders() {
        Headers headers = new Headers();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * Volley derives the cache entry from the response's Cache-Control, Expires and ETag headers.
     */
    public static Cache.Entry makeCache(NetworkResponse networkResponse) {
        return HttpHeaderParser.parseCacheHeaders(networkResponse);
    }

    // this is used to make a request require something like username and password
    public Headers requireAuthorization(String username, String password) {
        // Basic auth joins the two values with a colon before encoding.
        String credential = username + ":" + password;
        // NO_WRAP: a line break inside a header value is refused by the HTTP client.
        String baseEncode = Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);
        put("Authorization", "Basic " + baseEncode);
        return this;
    }

}
