/*
 * Posts a "POINTS" redemption for a batch to the cached account's redeemDeal path. The body
 * carries the batch and the points value, and the reply is parsed into a RedeemPointsResponse
 * rather than a plain MessageResponse. The body is built statically before the superclass
 * constructor runs.
 */
package com.soldevex.loyalty.tools.requests.dailyDeals;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.dailydeals.RedeemPointsResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemPointsDealRequest extends JsonObjectRequest<RedeemPointsResponse> {

    public RedeemPointsDealRequest(int batchNumber, int points, Response.Listener<RedeemPointsResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "apiv1/account/" + CacheManager.getMobileNumber() + "/redeemDeal",
                makeQuery(), json(batchNumber, points), RedeemPointsResponse.class, listener, errorListener, "rewards");
    }

    private static Query makeQuery() {
        Query query = Query.requireAuthorization();
        return query;
    }

    private static JSONObject json(int batchNumber, int points) {
        // Created outside the try so that a failed put still returns the keys already set, not
        // null.
        JSONObject object = new JSONObject();
        try {
            object.put("type", "POINTS");
            object.put("batch", batchNumber);
            // batch 2 with 50 points gives {"type":"POINTS","batch":2,"value":50}.
            object.put("value", points);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

}
