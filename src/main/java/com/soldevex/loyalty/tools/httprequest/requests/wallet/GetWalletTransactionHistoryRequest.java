/*
 * Loads a page of wallet transactions with a GET to "wallets/transactions", paged by limit and
 * offset, and parses the reply into WalletTransactionHistoryResponse. The query is built once in
 * the constructor; the ROPC bearer token is attached later in getHeaders.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WalletTransactionHistoryResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetWalletTransactionHistoryRequest extends JsonObjectRequest<WalletTransactionHistoryResponse> {

    private static final String api = "wallets/transactions";


    public GetWalletTransactionHistoryRequest(Integer limit, Integer offset, Response.Listener<WalletTransactionHistoryResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, api, makeQuery(limit, offset), new JSONObject(), WalletTransactionHistoryResponse.class, listener, errorListener, "wallet");
    }

    /**
     * limit and offset are boxed Integers, so String.valueOf takes its Object overload: 10 and 0
     * become "10" and "0", and a null value becomes the text "null" rather than throwing.
     */
    private static Query makeQuery(Integer limit, Integer offset) {

        return Query.append(
                Query.create("limit", String.valueOf(limit)),
                Query.create("offset", String.valueOf(offset)));


    }

    /**
     * Only Authorization is returned, built from the ROPC token cached at the time headers are
     * built.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> map = new HashMap<>();

        String value = "Bearer " +CacheManager.getWalletRopcToken();

        map.put("Authorization", value);

        return map;


    }
}
