/*
 * A Volley request that sends a JSON body to a URL built by QueryHandler and maps the reply onto
 * the given class with Gson. Its date adapter tries a configurable pattern and then a
 * space-separated one. parseNetworkResponse wraps bare arrays of objects under a "data" key before
 * parsing, and turns any parse failure into an error through unreadable. parseNetworkError
 * reshapes every failure into a CliqqVolleyError: it is read from a JSON error body when it can
 * be, and otherwise gets VolleyErrorHelper text, and unreadable bodies are reported to
 * Crashlytics.
 */
package com.soldevex.loyalty.tools.httprequest.requests.jsonRequests;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.error.VolleyErrorHelper;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Json request class to handle json response as an object
 */
public class JsonObjectRequest<T> extends JsonRequest<T> {

    private static final String TYPE = "type";

    private static final String NO_NETWORK_RESPONSE = "No network response";
    private static final String TAG = "JsonObjectRequest";

    /**
     * Raw class handed to Gson; the result is cast to T unchecked, so a mismatch shows up only
     * where the listener uses the value.
     */
    private final Class className;

    /** Date format for parsing string to date */
    private String dateFormat;

    /**
     * One instance shared by every request, obtained when the class is first initialised.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * body must not be null, as toString is called on it. Only this constructor tags the request
     * and builds the URL without a root element.
     */
    public JsonObjectRequest(int method, String url, Query query, JSONObject body, Class className,
                             Response.Listener<T> responseListener, Response.ErrorListener errorListener) {
        super(method,
                QueryHandler.processUrl(
                        url,
                        query
                ),
                body.toString(),
                responseListener,
                errorListener);

        /** Assign the request type class */
        this.className = className;

        /** Set the tag as the name of the class */
        setTag(getClass().getSimpleName());
    }

    /**
     * Unlike the first constructor, this one sets no tag.
     */
    public JsonObjectRequest(int method, String url, Query query, JSONObject body, Class className,
                             Response.Listener<T> responseListener, Response.ErrorListener errorListener,
                             String rootElement) {
        super(method,
                QueryHandler.processUrl(
                        url,
                        query,
                        rootElement
                ),
                body.toString(),
                responseListener,
                errorListener);

        /** Assign the request type class */
        this.className = className;
    }

    /**
     * Sends an empty JSON object as the body.
     */
    public JsonObjectRequest(int method, String url, Query query, Class className,
                             Response.Listener<T> responseListener, Response.ErrorListener errorListener,
                             String rootElement) {

        this(method, url, query, new JSONObject(), className, responseListener, errorListener, rootElement);

    }

    /**
     * Passes no query, so processUrl gets null for it.
     */
    public JsonObjectRequest(int method, String url, Class className,
                             Response.Listener<T> responseListener, Response.ErrorListener errorListener,
                             String rootElement) {

        this(method, url, null, new JSONObject(), className, responseListener, errorListener, rootElement);

    }

    /**
     * Turns the error response into a {@link CliqqVolleyError}, falling back to a generic message
     * when the response is missing or cannot be parsed.
     */
    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        // Kept outside the try so the catch and finally blocks can log the raw body.
        String response = null;
        // These failures carry only their message (code -1); the body is not parsed.
        if (volleyError.getMessage() != null && volleyError.getMessage().contains("Unexpected status line: ")){
            Log.e("Error", volleyError.getMessage());
            crashlytics.log("Error: "+volleyError.getMessage());
            // Request.parseNetworkError returns its argument, so the listener receives this
            // CliqqVolleyError.
            return super.parseNetworkError(new CliqqVolleyError(-1, volleyError.getMessage()));
        }

        NetworkResponse networkResponse = volleyError.networkResponse;
        CliqqVolleyError cliqqVolleyError = null;
        try {
            if (networkResponse != null) {
                response = new String(networkResponse.data,
                        HttpHeaderParser.parseCharset(networkResponse.headers));
                // Non-JSON text makes parse throw, and an array, primitive or empty body makes
                // getAsJsonObject throw; each of these lands in the catch.
                JsonElement jsonElement = new JsonParser().parse(response);
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // An object without the known keys still yields an error, with code -1 and a null
                // message.
                cliqqVolleyError = new CliqqVolleyError(jsonObject);
                Log.e(TAG, "Response: " + cliqqVolleyError.toString());
            } else{
                // Handled by the fallback below
                throw new IllegalAccessException();
            }
        } catch (Exception e) {
            e.getMessage();
            // The fallback text comes from the original error's type and status. Concatenating it
            // with an empty string turns a null text into the word "null".
            String networkServerProblems = VolleyErrorHelper.getMessage(volleyError);
            cliqqVolleyError = new CliqqVolleyError(-1, "" + networkServerProblems);

            // Reported only when a non-empty body arrived but could not be read; failures with no
            // response are logged locally only.
            if (response != null && !response.isEmpty()) {
                crashlytics.log("Request type: "+ this.getClass().getSimpleName());
                crashlytics.log("Error Message: "+networkServerProblems);
                crashlytics.log("HTTP response content: "+response);
                crashlytics.recordException(cliqqVolleyError);
            }
        } finally {
            // Runs on both paths, so a raw body is always logged next to the resulting error.
            if (response != null && !response.isEmpty()) {
                Log.e(TAG, "Response: " + response);
            }
            Log.e(TAG, getClass().getSimpleName()+ " encountered an error.", cliqqVolleyError);
        }
        // cliqqVolleyError is assigned on every path, so callers can always cast the delivered
        // error to CliqqVolleyError.
        return super.parseNetworkError(cliqqVolleyError);

    }

    /**
     * Method used to parse a raw network response, can be overridden to
     * customize extraction of a {@link Response} from the {@link NetworkResponse}.
     *
     * @param response Raw response from the network
     * @return The parsed response
     */
    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        // Stays null only for an empty body; a body that cannot be read goes to the error listener.
        T responseObject = null;
        String json = null;
        try {
            // The charset comes from the Content-Type header, falling back to Volley's default
            // when none is given.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            /**  Initialize the Gson builder */
            GsonBuilder builder = new GsonBuilder();

            /**  Make sure that the date format is set */
            if (dateFormat == null) {
                // T and Z are literal characters in this pattern, so the zone comes from the UTC
                // setting below, not from the text.
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            }

            // A fresh adapter and Gson are built for each response, so its formatters are not
            // shared between requests. If both patterns fail, the field is set to null instead of
            // failing the whole parse.
            builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

                public final DateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                public final DateFormat dfspace = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    try {
                        // The zone is set before each parse, so every matched text is read as UTC.
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));

                        return df.parse(json.getAsString());
                    } catch(Exception e){
                        try{
                            dfspace.setTimeZone(TimeZone.getTimeZone("UTC"));

                            return dfspace.parse(json.getAsString());
                        } catch (Exception e1) {
                            Log.i(TAG, "Could not parse date; Found an empty string.");
                            return null;
                        }
                    }
                }
            });
            builder.setDateFormat(dateFormat);

            /**  Build the Gson for the parsing */
            Gson gson = builder.create();

            // A reply like [{"id":1}] becomes {"data":[{"id":1}]}, so the target class can hold it
            // in a data field. An empty array or an array of primitives is not wrapped.
            if (json.startsWith("[{")) {
                json = "{\"data\":"+json+"}";
            }

            /**  Get the responseObject */
            responseObject = (T) gson.fromJson(json, className);

            // Replies parsed into a MessageResponse get init() called before they are delivered.
            if (responseObject instanceof MessageResponse && responseObject instanceof MessageResponse) {
                ((MessageResponse) responseObject).init();
            }

        } catch (UnsupportedEncodingException e) {
            // Thrown by decoding when the header names a charset the platform does not support.
            Log.e(TAG, new String(response.data), e);
            return unreadable();
        } catch (JsonSyntaxException e) {
            String message = getClass().getSimpleName() + " was expecting a Json object response, but parsing failed.";
            // An HTML page, such as a proxy or server error page, gets an extra hint in the log.
            if (json != null && json.contains("<html")) {
                message += " Instead of a Json object response, I found an HTML response.";
            }
            Log.e(TAG, message, e);
            return unreadable();
        } catch (Exception ex) {
            Log.e(TAG, new String(response.data), ex);
            return unreadable();
        } catch (OutOfMemoryError err) {
            Log.e(TAG, new String(response.data), err);
            return unreadable();
        }

        // Volley requests cache by default, so unless setShouldCache(false) is called, the cache
        // entry comes from Headers.makeCache rather than from the server's headers.
        return Response.success(
                responseObject,
                /**  Determines if the cache is going to be used or not */
                shouldCache() ? Headers.makeCache(response) : HttpHeaderParser.parseCacheHeaders(response));
    }

    /** A reply that cannot be read goes to the error listener as a CliqqVolleyError, as callers cast it. */
    private static Response unreadable() {
        // Code -1 marks the failure as local, with no server status behind it.
        return Response.error(new CliqqVolleyError(-1, "Sorry, the reply from the server could not be read. Please try again."));
    }

}
