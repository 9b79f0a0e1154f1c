/*
 * Fetches one page of wallet money transfer requests, filtered by status and role, decoded into
 * TransferMoneyRequestHistoryResponse. makeQuery places the parts in a fixed order: limit, offset,
 * status, then role. getHeaders adds a Bearer header from the cached wallet ROPC token, which is
 * read at header time.
 */
package com.soldevex.loyalty.tools.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.TransferMoneyRequestHistoryResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetTransferMoneyRequestsHistory extends JsonObjectRequest<TransferMoneyRequestHistoryResponse> {
    private static final String STUB = "https://stubs.example/cliqq_stubs/wallet_transfer_requests_history.json";
    /**
     * This is a relative path. The base class receives it together with the "wallet" argument.
     */
    private static final String API = "wallets/money-transfer-requests";


    public GetTransferMoneyRequestsHistory(String status,String role,int limit, int start, Response.Listener<TransferMoneyRequestHistoryResponse> listener,
                                                      Response.ErrorListener errorListener) {
        super(Method.GET, API, makeQuery(status,role,limit, start), new JSONObject(), TransferMoneyRequestHistoryResponse.class, listener, errorListener,"wallet");
    }

    /**
     * status and role are passed through as given, with no checks here. For example, limit 20,
     * start 0, a status and a role ask for the first twenty matching requests. Paging values are
     * converted with String.valueOf before they are added.
     */
    private static Query makeQuery(String status,String role,int limit, int start) {
        Query query = Query.create("limit", String.valueOf(limit));
        query = Query.append(query, Query.create("offset", String.valueOf(start)));
        query = Query.append(query, Query.create("status", status));
        query = Query.append(query, Query.create("role", role));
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
