/*
 * Redeems a reward deal from a batch by POSTing type REWARD to the apiv1 redeemDeal path and reads
 * a MessageResponse. The constructor and helpers mirror the no-deal and points variants, so
 * changes to the shared body shape must be made in each.
 */
package com.soldevex.loyalty.tools.httprequest.requests.dailyDeals;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRewardsDealRequest extends JsonObjectRequest<MessageResponse> {

    public RedeemRewardsDealRequest(int batch, int rewards, Response.Listener<MessageResponse>
            response, Response
            .ErrorListener errorListener) {

        super(Method.POST,
                "apiv1/account/" + CacheManager.getMobileNumber() + "/redeemDeal",
                makeQuery(),
                json(batch, rewards),
                MessageResponse.class,
                response,
                errorListener,
                "rewards");
    }

    /**
     * Batch 1 and rewards 3 give {type: REWARD, batch: 1, value: 3}, with the int sent as a JSON
     * number. A JSONException is only logged, and the object built so far is returned.
     */
    private static JSONObject json(int batch, int rewards) {
        JSONObject json = new JSONObject();

        try {
            json.put("type", "REWARD");
            json.put("batch", batch);
            json.put("value", rewards);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private static Query makeQuery() {
        return Query.requireAuthorization();
    }
}
