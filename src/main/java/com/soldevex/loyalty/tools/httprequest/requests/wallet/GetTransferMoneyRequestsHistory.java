/*
 * Fetches a page of money-transfer requests from the wallet API with a GET. It filters by status
 * and role and pages by limit and offset. The query is assembled once at construction by
 * makeQuery. getHeaders attaches the ROPC bearer token when headers are built, and responses are
 * parsed into TransferMoneyRequestHistoryResponse for the listener.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.TransferMoneyRequestHistoryResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetTransferMoneyRequestsHistory extends JsonObjectRequest<TransferMoneyRequestHistoryResponse> {
    /**
     * Same relative path that RequestMoneyRequest posts to; here it is read with GET.
     */
    private static final String API = "wallets/money-transfer-requests";
    private static final String STUB = "https://stubs.example/cliqq_stubs/wallet_transfer_requests_history.json";

    public GetTransferMoneyRequestsHistory(String status, String role, int limit, int offset, Response.Listener<TransferMoneyRequestHistoryResponse> listener, Response.ErrorListener errorListener) {
        // The empty JSONObject fills the superclass's body argument; paging and filters travel in
        // the query built by makeQuery instead.
        super(Method.GET, API, makeQuery(status, role, limit, offset), new JSONObject(), TransferMoneyRequestHistoryResponse.class, listener, errorListener, "wallet");
    }

    /**
     * Nests three appends so the parameters are added in the order limit, offset, status, role;
     * for limit 20 and offset 40 the numbers become the strings "20" and "40", while status and
     * role pass through unchanged.
     */
    private static Query makeQuery(String status, String role, int limit, int offset) {
        return Query.append(
                Query.append(
                        Query.append(
                                Query.create("limit", String.valueOf(limit)),
                                Query.create("offset", String.valueOf(offset))),
                        Query.create("status", status)),
                Query.create("role", role)
        );
    }

    /**
     * Builds a new map instead of extending the superclass's, so Authorization is the only header;
     * the token is read from CacheManager each time headers are built, and a null token yields the
     * text "Bearer null".
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> map = new HashMap<>();

        String value = "Bearer " + CacheManager.getWalletRopcToken();
        map.put("Authorization", value);

        return map;
    }
}
