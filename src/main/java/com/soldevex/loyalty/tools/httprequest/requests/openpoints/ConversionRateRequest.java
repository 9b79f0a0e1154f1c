/*
 * Fetches the OpenPoints conversion rate with a GET that sends no query and no body, and parses
 * the reply into ConversionRateResponse. The request does not depend on the cached account. Error
 * responses with a JSON body are wrapped in a CliqqVolleyError before they reach the error
 * listener.
 */
package com.soldevex.loyalty.tools.httprequest.requests.openpoints;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.ConversionRateResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ConversionRateRequest extends JsonObjectRequest<ConversionRateResponse> {


    public ConversionRateRequest(Response.Listener<ConversionRateResponse> listener,
                                 Response.ErrorListener errorListener) {

        super(Method.GET, "account/retrieveConversionRate", null, ConversionRateResponse.class,
                listener, errorListener, "openpoints");
    }


    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            // Without a networkResponse, for example on a timeout, there is nothing to parse, and
            // the original error is returned.
            if (volleyError.networkResponse != null) {
                if (volleyError.networkResponse.data != null) {
                    // The raw bytes are decoded as UTF-8 and must form a JSON object. A JSON array
                    // or plain text throws and is caught below.
                    String jsonString = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject messageObject = new JSONObject(jsonString);
                    return new CliqqVolleyError(volleyError, messageObject);
                }
            }
        } catch (Exception je) {
            je.printStackTrace();
        }

        return volleyError;
    }
}
