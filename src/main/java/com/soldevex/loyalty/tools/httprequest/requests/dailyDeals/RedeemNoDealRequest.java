/*
 * Sends a NO DEAL redemption for a batch by POSTing to the apiv1 redeemDeal path, and expects a
 * MessageResponse. It shares the path and body shape of the points, reward and wifi redeem
 * requests, differing in the type string and the meaning of value.
 */
package com.soldevex.loyalty.tools.httprequest.requests.dailyDeals;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemNoDealRequest extends JsonObjectRequest<MessageResponse> {

    public RedeemNoDealRequest(int batch, int campaign_id, Response.Listener<MessageResponse>
            response, Response
            .ErrorListener errorListener) {

        super(Method.POST,
                "apiv1/account/" + CacheManager.getMobileNumber() + "/redeemDeal",
                makeQuery(),
                json(batch, campaign_id),
                MessageResponse.class,
                response,
                errorListener,
                "rewards");
    }

    /**
     * Batch 4 and campaign_id 9 give {type: NO DEAL, batch: 4, value: 9}; the campaign id travels
     * in the generic value field. A JSONException leaves whatever keys were already added.
     */
    private static JSONObject json(int batch, int campaign_id) {
        JSONObject json = new JSONObject();

        try {
            json.put("type", "NO DEAL");
            json.put("batch", batch);
            json.put("value", campaign_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private static Query makeQuery() {
        return Query.requireAuthorization();
    }
}
