/*
 * Posts a new deal batch number for the account to the updateBatch path, sending it as a batch
 * query parameter alongside authorization and an empty JSON body, and reads back a
 * MessageResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.dailyDeals;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import org.json.JSONObject;

public class UpdateDailyDealsBatchNumber extends JsonObjectRequest<MessageResponse> {

    public UpdateDailyDealsBatchNumber(Integer batchNumber, Response.Listener<MessageResponse> response,
                                       Response.ErrorListener errorListener) {
        super(Method.POST,
                "apiv1/account/" + CacheManager.getMobileNumber() + "/updateBatch",
                makeQuery(batchNumber),
                new JSONObject(),
                MessageResponse.class,
                response,
                errorListener,
                "rewards");
    }

    private static Query makeQuery(Integer batchNumber) {
        Query one = Query.requireAuthorization();
        // String.valueOf turns batchNumber 7 into the text 7; a null Integer becomes the text null
        // instead of throwing.
        Query two = Query.create("batch", String.valueOf(batchNumber));

        return Query.append(one, two);
    }
}
