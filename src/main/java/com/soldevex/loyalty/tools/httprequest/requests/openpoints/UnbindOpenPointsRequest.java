/*
 * Unbinds the signed-in member from OpenPoints by POSTing only the member id, and parses the reply
 * as UnbindOpenPointsResponse. The member id is derived from the cached mobile number when the
 * constructor runs, so a request created earlier keeps the id it was built with. On failure, an
 * error body that parses as a JSON object is wrapped in a CliqqVolleyError for the error listener.
 */
package com.soldevex.loyalty.tools.httprequest.requests.openpoints;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.UnbindOpenPointsResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class UnbindOpenPointsRequest extends JsonObjectRequest<UnbindOpenPointsResponse> {
    public UnbindOpenPointsRequest(Response.Listener<UnbindOpenPointsResponse> listener,
                                   Response.ErrorListener errorListener) {

        super(Method.POST, "openPoints/unbind", null, jsonObject(),
                UnbindOpenPointsResponse.class, listener,
                errorListener, "openpoints");
    }

    private static JSONObject jsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body carries the same mem_id conversion as the bind request, so both calls
            // identify the member the same way.
            jsonObject.put("mem_id", AccountManager.mobileNumberForOpenPoints(CacheManager.getMobileNumber()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            // The wrapped error is built only when the server sent back data. Connection failures
            // return the original error.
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
