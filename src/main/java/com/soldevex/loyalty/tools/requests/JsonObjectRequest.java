/*
 * A Volley request that sends a JSON body and decodes a JSON reply with Gson into the class given
 * at construction. Relative URLs get a base chosen by an origin type, or the rewards base when no
 * origin is given. Successful replies pass through a tolerant Date deserializer and, when the
 * result is a MessageResponse, through its init(). Failed replies, and replies that cannot be
 * decoded, are turned into CliqqVolleyError for the error listener.
 */
package com.soldevex.loyalty.tools.requests;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class JsonObjectRequest<T> extends JsonRequest<T> {

  private static final String TAG = "JsonObjectRequest";
  private static final String NO_NETWORK_RESPONSE = "No network response";
  private static final String TYPE = "type";
  /**
   * Raw target class passed to Gson for each reply.
   */
  private final Class className;
  /**
   * Primary date pattern. It stays null until the first parse, which sets it to UTC ISO form.
   */
  private String dateFormat;

  /**
   * @param method HTTP Method
   * @param url HTTP URL
   * @param query URL Query Object for the URL
   * @param requestBody request body that will be sent with the request.
   * @param className name of the POJO class to be created
   * @param listener Response Listener
   * @param errorListener Error Listener
   */
  public JsonObjectRequest(
      int method,
      String url,
      Query query,
      JSONObject requestBody,
      Class className,
      Response.Listener<T> listener,
      Response.ErrorListener errorListener
  ) {
    // requestBody.toString() is called here, so the body must not be null. This public form uses
    // the two-argument processUrl and is the only constructor that sets a tag.
    super(
        method,
        QueryHandler.processUrl(url, query),
        requestBody.toString(),
        listener,
        errorListener
    );
    this.className = className;
    setTag(getClass().getSimpleName());
  }

  /**
   * @param method HTTP Method
   * @param url HTTP URL
   * @param query URL Query Object for the URL
   * @param requestBody request body that will be sent with the request.
   * @param className name of the POJO class to be created
   * @param listener Response Listener
   * @param errorListener Error Listener
   * @param origin String value to determine API url path
   */
  protected JsonObjectRequest(
      int method,
      String url,
      Query query,
      JSONObject requestBody,
      Class className,
      Response.Listener<T> listener,
      Response.ErrorListener errorListener,
      String origin
  ) {
    // Same as above, but the origin type picks the base URL. No tag is set.
    super(
        method,
        QueryHandler.processUrl(url, query, origin),
        requestBody.toString(),
        listener,
        errorListener
    );
    this.className = className;
  }

  /**
   * @param method HTTP Method
   * @param url HTTP URL
   * @param query URL Query Object for the URL
   * @param className name of the POJO class to be created
   * @param listener Response Listener
   * @param errorListener Error Listener
   */
  protected JsonObjectRequest(
      int method,
      String url,
      Query query,
      Class className,
      Response.Listener<T> listener,
      Response.ErrorListener errorListener,
      String origin
  ) {
    // With no body given, an empty JSON object is sent as the body.
    this(
        method,
        url,
        query,
        new JSONObject(),
        className,
        listener,
        errorListener,
        origin
    );
  }

  protected JsonObjectRequest(
      int method,
      String url,
      Class className,
      Response.Listener<T> listener,
      Response.ErrorListener errorListener,
      String origin
  ) {
    // No query and an empty JSON object body.
    this(
        method,
        url,
        null,
        new JSONObject(),
        className,
        listener,
        errorListener,
        origin
    );
  }

  /**
   * Turns a Volley failure into a CliqqVolleyError through one of three paths. An "Unexpected
   * status line" message is kept as is. A response body that parses as a JSON object builds the
   * error from that object. Anything else builds a descriptive text message.
   */
  @Override protected VolleyError parseNetworkError(VolleyError volleyError) {
    String response = null;
    String message = "";
    CliqqVolleyError error = null;
    // For "Unexpected status line" errors the body is not read, and the error carries only the
    // message.
    if (volleyError.getMessage() != null &&
        volleyError.getMessage().contains("Unexpected status line: ")) {
      Log.e("Error", volleyError.getMessage());
      Crashlytics.log("Error: " + volleyError.getMessage());
      error = new CliqqVolleyError(-1, volleyError.getMessage());
    } else {
      NetworkResponse networkResponse = volleyError.networkResponse;
      try {
        // A non-JSON body makes getAsJsonObject or parse throw, which sends control to the catch
        // below with response already set.
        if (networkResponse != null) {
          response = new String(
              networkResponse.data,
              HttpHeaderParser.parseCharset(networkResponse.headers)
          );

          JsonParser parser = new JsonParser();
          JsonObject jsonObject = parser.parse(response).getAsJsonObject();

          error = new CliqqVolleyError(jsonObject);

          Log.e(TAG, "Response: " + error.toString());
        } else {
          // A missing response is forced into the catch, where response is still null and the
          // null-response explanation is used. This exception carries no message, so no parsing
          // text is appended.
          throw new IllegalAccessException();
        }
      } catch (Exception e) {
        String errorMessage = e.getMessage();
        if (response == null) {
          message = "The network request failed and returned a null response. This might be caused " +
              "by a down server, an unavailable endpoint, or lack of authorization.";
        } else {
          // For example, a body "oops" that fails to parse yields "Network response: [oops] and
          // Parsing error [...]".
          message += "Network response: [" + response + "]";
        }
        if (errorMessage != null) {
          if (!message.isEmpty()) {
            message += " and ";
          }
          message += "Parsing error [" + errorMessage + "]";
        }
        error = new CliqqVolleyError(-1, message);
        // Crashlytics gets the request type, message, body and error only when there was a
        // non-empty body.
        if (response != null && !response.isEmpty()) {
          Crashlytics.log("Request type: " + getClass().getSimpleName());
          Crashlytics.log("Error Message: " + message);
          Crashlytics.log("HTTP response content: " + response);
          Crashlytics.logException(error);
        }
      } finally {
        // The finally block logs on both the success and failure paths of the parse, including the
        // built error.
        if (response != null && !response.isEmpty()) {
          Log.e(TAG, "Response: " + response);
        }
        Log.e(TAG, getClass().getSimpleName() + " encountered an error.", error);
      }
    }

    // Volley's default parseNetworkError returns the error it is given, so listeners receive the
    // CliqqVolleyError built above.
    return super.parseNetworkError(error);
  }

  @Override
  protected Response parseNetworkResponse(NetworkResponse response) {
    T parsed = null;
    String jsonString = null;

    try {
      // The charset comes from the Content-Type header. An unknown charset ends up in the
      // UnsupportedEncodingException branch.
      jsonString = new String(
          response.data,
          HttpHeaderParser.parseCharset(response.headers)
      );

      GsonBuilder gsonBuilder = new GsonBuilder();
      if (dateFormat == null) {
        dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
      }
      // Dates are tried first with dateFormat, then with a space-separated pattern, both read as
      // UTC. If both fail, as with an empty string, the field is left null instead of failing the
      // whole reply.
      gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

        // The formats belong to this adapter instance. A new builder and adapter are made for each
        // response, so they are not shared between replies.
        final DateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        final DateFormat dfspace = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        @Override
        public Date deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
          Date parsedDate = null;
          try {
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            parsedDate = df.parse(json.getAsString());
          } catch (Exception e) {
            try {
              dfspace.setTimeZone(TimeZone.getTimeZone("UTC"));
              parsedDate = dfspace.parse(json.getAsString());
            } catch (Exception err) {
              Log.i(TAG, "Could not parse date; Found an empty string.");
            }
          }
          return parsedDate;
        }
      });
      gsonBuilder.setDateFormat(dateFormat);
      Gson gson = gsonBuilder.create();

      // a bare list response is wrapped as {"data": [...]}
      if (jsonString.startsWith("[{")) {
        // Only text that starts exactly with "[{" is wrapped. A reply such as "[]" or "[ {" is
        // passed to Gson unchanged.
        jsonString = "{\"data\":" + jsonString + "}";
      }

      Class<MessageResponse> messageResponseClass = MessageResponse.class;
      Object obj = gson.fromJson(jsonString, className);
      // A MessageResponse result has init() run before it reaches the listener.
      if (messageResponseClass.isInstance(obj)) {
        if (obj instanceof MessageResponse) {
          MessageResponse mr = (MessageResponse) obj;
          mr.init();
        }
      }

      parsed = (T) obj;
    } catch (UnsupportedEncodingException e) {
      final String rawJSON = new String(response.data);
      Log.e(TAG, rawJSON, e);
      return unreadable();
    } catch (JsonSyntaxException e) {
      String message = getClass().getSimpleName() + " was expecting a Json object response, but " +
          "parsing failed.";
      if (jsonString != null && jsonString.contains("<html")) {
        message += " Instead of a Json object response, I found an HTML response.";
      }
      Log.e(TAG, message, e);
      return unreadable();
    } catch (Exception e) {
      final String rawJSON = new String(response.data);
      Log.e(TAG, rawJSON, e);
      return unreadable();
    } catch (OutOfMemoryError e) {
      final String rawJSON = new String(response.data);
      Log.e(TAG, rawJSON, e);
      return unreadable();
    }

    Cache.Entry entry;

    // Both branches build the entry from the response's cache headers; Headers.makeCache wraps the
    // same HttpHeaderParser call.
    if (shouldCache()) {
      entry = Headers.makeCache(response);
    } else {
      entry = HttpHeaderParser.parseCacheHeaders(response);
    }

    return Response.success(parsed, entry);
  }

  /** A reply that cannot be read goes to the error listener as a CliqqVolleyError, as callers cast it. */
  private static Response unreadable() {
    return Response.error(new CliqqVolleyError(-1, "Sorry, the reply from the server could not be read. Please try again."));
  }
}
