/*
 * Queries the OpenPoints balance of the signed-in member by POSTing the member id and a fixed
 * terminal code, and parses the reply into BalanceOpenPointsResponse. On failure, Volley runs
 * parseNetworkError before calling the error listener. That method tries to read the server's
 * error body as JSON, so the listener receives a CliqqVolleyError that carries the parsed body
 * instead of the bare error.
 */
package com.soldevex.loyalty.tools.httprequest.requests.openpoints;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.BalanceOpenPointsResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceOpenPointsRequest extends JsonObjectRequest<BalanceOpenPointsResponse> {

    public BalanceOpenPointsRequest(Response.Listener<BalanceOpenPointsResponse> listener,
                                    Response.ErrorListener errorListener) {

        super(Method.POST, "openPoints/queryOp", null, jsonObject(),
                BalanceOpenPointsResponse.class, listener, errorListener, "openpoints");
    }

    private static JSONObject jsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // AccountManager converts the cached mobile number into the form used for mem_id. If
            // put throws, the catch only logs, and the body may be missing keys.
            jsonObject.put("mem_id", AccountManager.mobileNumberForOpenPoints(CacheManager.getMobileNumber()));
            jsonObject.put("Terminal_ID", "OP000002");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            // A timeout or lost connection yields no networkResponse. A response without data also
            // skips parsing. In both cases the original error is returned.
            if (volleyError.networkResponse != null) {
                if (volleyError.networkResponse.data != null) {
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
