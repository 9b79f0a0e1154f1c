/*
 * Requests a dynamic QR code for the signed-in member's OpenPoints account. It POSTs the member
 * id, the cached OpenPoints gid and two identifier fields, and parses the reply as
 * QrOpenPointsResponse. The body is fixed when the constructor runs. Error responses with a JSON
 * object body are wrapped in a CliqqVolleyError before the error listener sees them.
 */
package com.soldevex.loyalty.tools.httprequest.requests.openpoints;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.QrOpenPointsResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class QrOpenPointsRequest extends JsonObjectRequest<QrOpenPointsResponse> {
    public QrOpenPointsRequest(Response.Listener<QrOpenPointsResponse> listener,
                               Response.ErrorListener errorListener) {

        super(Method.POST, "openPoints/dynacode", null, jsonObject(),
                QrOpenPointsResponse.class, listener, errorListener, "openpoints");
    }

    private static JSONObject jsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mem_id", AccountManager.mobileNumberForOpenPoints(CacheManager.getMobileNumber()));
            // gid_barcode comes from the same cached gid used by the convert request. If it is
            // null, the key is omitted, because Android's JSONObject.put removes null values.
            jsonObject.put("gid_barcode", CacheManager.getOpenPointsGid());
            // device_id and app_id are fixed literals that are the same for every request. They
            // are not read from the device or the app.
            jsonObject.put("device_id", "000000000000000000000000000000000000");
            jsonObject.put("app_id", "000000000000000000000000000000000000");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            // A missing response or missing body means there is nothing to parse, so the original
            // error is returned.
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
