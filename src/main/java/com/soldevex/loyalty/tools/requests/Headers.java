/*
 * A map of HTTP header names to values. createJsonHeaders starts one with a JSON content type.
 * requireAuthorization adds a Basic credential and returns the same map so calls can be chained.
 * makeCache turns a Volley response's cache headers into a cache entry.
 */
package com.soldevex.loyalty.tools.requests;

import android.util.Base64;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;

public class Headers extends HashMap<String, String> {

	public static Headers createJsonHeaders() {
		final Headers headers = new Headers();

		headers.put("Content-Type", "application/json");

		return headers;
	}

	public Headers requireAuthorization(String mobileNumber, String pin) {
		String userCredentials = mobileNumber + ":" + pin;
		// NO_WRAP keeps the Base64 output on one line, because a header value cannot contain line
		// breaks.
		String basicAuth = "Basic " + new String(Base64.encode(userCredentials.getBytes(), Base64.NO_WRAP));

		this.put("Authorization", basicAuth);

		return this;
	}

	public static Cache.Entry makeCache(NetworkResponse response) {
		Cache.Entry cache = HttpHeaderParser.parseCacheHeaders(response);
		return cache;
	}
}
