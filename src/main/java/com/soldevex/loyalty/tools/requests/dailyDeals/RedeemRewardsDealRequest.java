/*
 * Posts a "REWARD" redemption for a batch to the same redeemDeal path used by the other deal
 * types, expecting a MessageResponse under the "rewards" tag. The body is built statically before
 * the superclass constructor runs, from the batch number and points value.
 */
package com.soldevex.loyalty.tools.requests.dailyDeals;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRewardsDealRequest extends JsonObjectRequest<MessageResponse> {

    public RedeemRewardsDealRequest(int batchNumber, int points, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "apiv1/account/" + CacheManager.getMobileNumber() + "/redeemDeal",
                makeQuery(), json(batchNumber, points), MessageResponse.class, listener, errorListener, "rewards");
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
            object.put("type", "REWARD");
            object.put("batch", batchNumber);
            // points is sent as value, so batch 5 with 10 points gives
            // {"type":"REWARD","batch":5,"value":10}.
            object.put("value", points);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

}
