/*
 * Fetches one page of wallet transfers from wallets/transfers, decoded into
 * TransferMoneyHistoryResponse. makeQuery supplies the paging parts as strings, and getHeaders
 * attaches the cached wallet ROPC token as a Bearer header each time headers are requested.
 */
package com.soldevex.loyalty.tools.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.TransferMoneyHistoryResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class GetTransferMoneyHistory extends JsonObjectRequest<TransferMoneyHistoryResponse> {

    public GetTransferMoneyHistory(int limit, int start, Response.Listener<TransferMoneyHistoryResponse> listener,
                                   Response.ErrorListener errorListener) {
        super(Method.GET, "wallets/transfers", makeQuery(limit, start), new JSONObject(), TransferMoneyHistoryResponse.class, listener, errorListener,"wallet");
    }

    private static Query makeQuery(int limit, int start) {
        // Limit 15 with start 30 sends limit=15 and offset=30, which is the third page of fifteen
        // transfers.
        Query query = Query.create("limit", String.valueOf(limit));
        query = Query.append(query, Query.create("offset", String.valueOf(start)));
        return query;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        String data = "Bearer " + CacheManager.getWalletRopcToken();
        headers.put("Authorization", data);
        return headers;
    }
}
