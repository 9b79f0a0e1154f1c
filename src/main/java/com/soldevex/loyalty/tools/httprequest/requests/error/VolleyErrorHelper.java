/*
 * Turns a failure object from Volley into a sentence a user can read. getMessage checks for a
 * timeout first, then for server and auth failures, whose HTTP status picks the text, then for
 * network failures. Anything else, including objects that are not Volley errors, gets the generic
 * apology.
 */
package com.soldevex.loyalty.tools.httprequest.requests.error;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class VolleyErrorHelper {


    public static String getMessage(Object error) {

        // Checked before the other types so a timeout always gets its own text.
        if ((error instanceof TimeoutError)){
            return "Timeout for connection exceeded";
        }

        if (isServerProblem(error)) {
            return handleServerError(error);
        } else if (isNetworkProblem(error)) {
            return "The network request failed. This might be caused by a down server, an unavailable endpoint, or no internet connection.";
        }

        return "Sorry an error occured. Please try again.";
    }

    /**
     * Called only after isServerProblem has matched, so the cast to VolleyError holds.
     */
    private static String handleServerError(Object error) {

        VolleyError volleyError = (VolleyError) error;

        NetworkResponse response = volleyError.networkResponse;

        if (response != null) {
            // For 404, 422 and 401 the body is read as a flat map of strings in the platform
            // charset. A body of {"error":"Invalid token"} returns "Invalid token". A body that
            // fails to parse as such a map, or has no error key, falls back to the error's own
            // message, which may be null.
            switch (response.statusCode) {
                case 404:
                case 422:
                case 401:
                    try {
                        Map<String,String> result = new Gson().fromJson(new String(response.data),
                                new TypeToken<Map<String, String>>(){}.getType());
                        if (result != null && result.containsKey("error")) {
                            return result.get("error");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return volleyError.getMessage();

                case 503:
                    return "The system is experiencing higher than expected usage. Please try again after a few seconds.";
                // Any other status, such as 500, gets the timeout text.
                default:
                    return "Timeout for connection exceeded";
            }
        }
        // A server error that has no response gets the generic apology.
        return "Sorry an error occured. Please try again.";
    }

    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError);
    }

    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }
}
