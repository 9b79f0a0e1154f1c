/*
 * Converts OpenPoints by POSTing the amounts to convert and redeem, together with a fixed terminal
 * code and the OpenPoints gid taken from the cache. The reply is parsed as
 * ConvertOpenPointsResponse. The body is built once in the constructor. Error responses whose body
 * is a JSON object reach the error listener wrapped in a CliqqVolleyError.
 */
package com.soldevex.loyalty.tools.httprequest.requests.openpoints;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.ConvertOpenPointsResponse;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertOpenPointsRequest extends JsonObjectRequest<ConvertOpenPointsResponse> {

    /**
     * convertPoint and redeemPoint must not be null. toPlainString on a null value throws a
     * NullPointerException that the JSONException catch does not handle, so construction fails.
     */
    public ConvertOpenPointsRequest(BigDecimal convertPoint, BigDecimal redeemPoint, Response.Listener<ConvertOpenPointsResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "openPoints/export", null, jsonObject(convertPoint, redeemPoint),
                ConvertOpenPointsResponse.class, listener, errorListener, "openpoints");


    }

    private static JSONObject jsonObject(BigDecimal convertPoint, BigDecimal redeemPoint) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Terminal_ID", "OP000002");
            // The gid is read from the cache at construction. Because Android's JSONObject.put
            // drops null values, a missing gid leaves OP_Gid out of the body.
            jsonObject.put("OP_Gid", CacheManager.getOpenPointsGid());
            // Amounts are sent as strings built with toPlainString, so exponent notation never
            // reaches the server. For example, new BigDecimal("1E+3") is sent as "1000", where
            // toString would give "1E+3".
            jsonObject.put("Redeem_Point", redeemPoint.toPlainString());
            jsonObject.put("Convert_Point", convertPoint.toPlainString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            // Parsing happens only if the server returned a body. Otherwise the original error is
            // passed to the listener.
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
