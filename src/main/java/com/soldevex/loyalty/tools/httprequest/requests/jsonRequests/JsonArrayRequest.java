package com.soldevex.loyalty.tools.httprequest.requests.jsonRequests;

import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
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
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;

import java.util.ArrayList;

/**
 * Json request class to handle json responses as array
 */
class JsonArrayRequest<T> extends JsonRequest<ArrayList<T>> {


    /**
     * Null makes parseNetworkResponse log and return an empty list.
     */
    private final Class<T> responseType;
    private final String cacheName;

    /** Datetime format when parsing response */
    private String dateTimeFormat;

    /**
     * @param method              One of the Method.<METHOD> listings.
     * @param url                 Service Url.
     * @param query               QueryMap of GET params/values.
     * @param cacheName           The name of the cache to use.
     * @param className           The type of class to use for parsing
     * @param responseListener    Response listener for Volley.
     * @param errorListener       Error listener for Volley.
     * @param rootElement         Root element passed to the query handler.
     */
    private JsonArrayRequest(int method, String url, @Nullable Query query, @Nullable String cacheName, Class<T> className,
                             Response.Listener<ArrayList<T>> responseListener,
                             Response.ErrorListener errorListener, String rootElement) {

        /** Make the url using the path, query, and append query */

        super(method,
                QueryHandler.processUrl(
                        url,
                        makeQuery(cacheName, query),
                        rootElement
                ),
                null,
                responseListener,
                errorListener);

        /** Assign the cache name */
        this.cacheName = cacheName;

        /** Assign the response type (class) */
        this.responseType = className;

        /** Set the request should be cached */
        setShouldCache(true);

        /** Make the tag as the name of the class */
        setTag(getClass().getSimpleName());
    }

    /** Adds the authorization and the "since" date of the cache to the query */
    private static Query makeQuery(String cacheName, Query query) {
        // The "since" value comes from the cache, so the server can return only entries changed
        // after the last successful fetch.
        return Query.append(Query.append(query, Query.requireAuthorization()),
                Query.date("since", CacheManager.since(cacheName)));
    }

    /**
     * Reports a parse or error-body failure as an error; a body that is not an array yields an
     * empty list.
     */
    @Override
    public Response parseNetworkResponse(NetworkResponse response) {

        /** Initialize a blank response list */
        ArrayList<T> responseList = new ArrayList<>();

        if (responseType == null) {
            Log.e("JsonArrayRequest", "Class was not found. Please assign a class "
                    + "before using JsonArrayRequest");
        } else {
            try {

                // Throws CliqqVolleyError on an error body, skipping the cache timestamp update
                // below, so the next "since" stays unchanged.
                String json = CliqqVolleyError.verifyRawData(response);

                /** 2. Make the builder for the gson */
                GsonBuilder builder = new GsonBuilder();

                /** 3. Make sure that the date format is set */
                if (dateTimeFormat == null) {
                    // Applied only when no format was set; the format sticks for later parses of
                    // this request.
                    dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
                }
                builder.setDateFormat(dateTimeFormat);

                /** 4. Create the gson */
                Gson gson = builder.create();

                /** 5. Parse the response */
                JsonArray jsonArray = ParserUtils.toJsonArray(json);


                // A body that is not an array leaves the list empty.
                if (jsonArray != null) {

                    for (JsonElement jsonElement : jsonArray) {

                        /** 6. Parse data */
                        T item = gson.fromJson(jsonElement.toString(), responseType);

                        /** 7. Append item */
                        responseList.add(item);
                    }
                    /** 8. Set the last request, only after a successful parse */
                    CacheManager.setLastRequestNow(cacheName);
                }

            } catch (JsonParseException e) {
                e.printStackTrace();
                return Response.error(new CliqqVolleyError(-1, "Sorry, the reply from the server could not be read. Please try again."));
            } catch (Exception e) {
                // Also catches the CliqqVolleyError thrown by verifyRawData, so error bodies are
                // logged and passed to the error listener.
                Log.i("JsonResponse", new String(response.data));
                return Response.error(e instanceof VolleyError ? (VolleyError) e : new CliqqVolleyError(-1, "Sorry, the reply from the server could not be read. Please try again."));
            }
        }
        // Cache headers come from Headers.makeCache rather than the server's own cache headers.
        return Response.success(responseList, Headers.makeCache(response));
    }

    /**
     * @param url              Service Url.
     * @param query            QueryMap of GET params/values.
     * @param cacheName        The name of the cache to use.
     * @param className        The type of class to use for parsing
     * @param responseListener Response listener for Volley.
     * @param errorListener    Error listener for Volley.
     * @param rootElement      Root element passed to the query handler.
     */
    private JsonArrayRequest(String url, Query query, String cacheName, Class<T> className,
                             Response.Listener<ArrayList<T>> responseListener,
                             Response.ErrorListener errorListener, String rootElement) {
        this(Method.GET, url, query, cacheName, className, responseListener, errorListener, rootElement);
    }

    /**
     * @param url              Service Url.
     * @param cacheName        The name of the cache to use.
     * @param className        The type of class to use for parsing
     * @param responseListener Response listener for Volley.
     * @param errorListener    Error listener for Volley.
     * @param rootElement      Root element passed to the query handler.
     */
    public JsonArrayRequest(String url, String cacheName, Class<T> className,
                            Response.Listener<ArrayList<T>> responseListener,
                            Response.ErrorListener errorListener, String rootElement) {
        this(url, null, cacheName, className, responseListener, errorListener, rootElement);
    }
}
