/*
 * A Volley GET request that reads a JSON array and decodes each element with Gson into the given
 * class. The URL carries the caller's query, an authorization query and a "since" date taken from
 * the cache named cacheName. After the array is parsed, that cache's last-request time is set to
 * now, so the next request of the same name asks only for newer items.
 */
package com.soldevex.loyalty.tools.requests;

import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.soldevex.loyalty.tools.ParserUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.error.CliqqVolleyError;

import java.util.ArrayList;

class JsonArrayRequest<T> extends JsonRequest<ArrayList<T>> {

	private final String cacheName;
	/**
	 * Raw Class used to decode every element. If it is null, parsing logs an error and delivers an
	 * empty list as a success.
	 */
	private final Class responseType;
	/**
	 * Date pattern for Gson. When unset it defaults in parseNetworkResponse to a space-separated
	 * date and time without a zone.
	 */
	private String dateTimeFormat;

	private JsonArrayRequest(
			int method,
			String url,
			@Nullable Query query,
			@Nullable String cacheName,
			Class responseType,
			Response.Listener listener,
			Response.ErrorListener errorListener,
			String origin) {
		// The URL must be complete before super() runs, so makeQuery is static and reads only its
		// arguments.
		super(method, QueryHandler.processUrl(url, makeQuery(cacheName, query), origin), null, listener, errorListener);

		this.cacheName = cacheName;
		this.responseType = responseType;
		setShouldCache(true);
		setTag(getClass().getSimpleName());
	}

	// GET Constructor
	private JsonArrayRequest(
			String url,
			Query query,
			String cacheName,
			Class responseType,
			Response.Listener listener,
			Response.ErrorListener errorListener,
	    	String origin) {
		this(Request.Method.GET, url, query, cacheName, responseType, listener, errorListener, origin);
	}

	// Constructor with no query parameters
	public JsonArrayRequest(
			String url,
			String cacheName,
			Class responseType, Response.Listener listener,
			Response.ErrorListener errorListener,
			String origin) {
		this(url, null, cacheName, responseType, listener, errorListener, origin);
	}

	/**
	 * Builds the query in three steps: first the caller's query, then authorization, then the
	 * "since" date read from the cache for cacheName.
	 */
	private static Query makeQuery(String cacheName, Query query) {
		Query q = query;
		// appends the authorization
		q = Query.append(q, Query.requireAuthorization());
		// appends the date
		String date = CacheManager.since(cacheName);
		q = Query.append(q, Query.date("since", date));
		return q;
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		ArrayList<T> list = new ArrayList<T>();

		if (responseType == null) {
			Log.e("JsonArrayRequest", "Class was not found. Please assign a class before using JsonArrayRequest");
		} else {
			try {
				String json = CliqqVolleyError.verifyRawData(response);

				GsonBuilder gsonBuilder = new GsonBuilder();
				if(dateTimeFormat == null) {
					dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
				}
				gsonBuilder.setDateFormat(dateTimeFormat);
				Gson gson = gsonBuilder.create();

				// If the text does not yield an array, the list stays empty, the "since" date is
				// left alone and an empty success is still returned.
				JsonArray object = ParserUtils.toJsonArray(json);

				if (object != null) {
					for (JsonElement elem : object) {
						// The cast is unchecked; each element is built as responseType and stored
						// as T.
						T o = (T) gson.fromJson(elem.toString(), responseType);
						list.add(o);
					}
					// This runs only after the reply is verified and parsed, so a rejected or
					// unparsable response does not move the "since" date forward.
					CacheManager.setLastRequestNow(cacheName);
				}

			} catch (JsonParseException e) {
				// Gson decode failures get the same user-facing message as other unreadable
				// replies.
				e.printStackTrace();
				return Response.error(new CliqqVolleyError(-1, "Sorry, the reply from the server could not be read. Please try again."));
			} catch (Exception e) {
				String raw = new String(response.data);
				Log.i("JsonResponse", raw);
				// A rejected reply (verifyRawData's CliqqVolleyError) goes to the error listener.
				return Response.error(e instanceof VolleyError ? (VolleyError) e : new CliqqVolleyError(-1, "Sorry, the reply from the server could not be read. Please try again."));
			}
		}

		// The result is a success only when the reply was accepted and decoded.
		return Response.success(list, Headers.makeCache(response));
	}
}
