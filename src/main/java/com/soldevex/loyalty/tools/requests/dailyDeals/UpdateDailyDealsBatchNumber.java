/*
 * Posts a daily-deals batch number to the cached account's updateBatch path, expecting a
 * MessageResponse under the "rewards" tag. The number travels in the query and the JSON body is
 * empty. The path and query are both fixed at construction.
 */
package com.soldevex.loyalty.tools.requests.dailyDeals;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import org.json.JSONObject;

public class UpdateDailyDealsBatchNumber extends JsonObjectRequest<MessageResponse> {

    public UpdateDailyDealsBatchNumber(Integer batch, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "apiv1/account/" + CacheManager.getMobileNumber() + "/updateBatch",
                makeQuery(batch), new JSONObject(), MessageResponse.class, listener, errorListener, "rewards");
    }

    private static Query makeQuery(Integer batch) {
        Query query = Query.requireAuthorization();
        // String.valueOf turns batch 7 into "7" and a null batch into the text "null", without
        // throwing.
        query = Query.append(query, Query.create("batch", String.valueOf(batch)));
        return query;
    }

}
