/*
 * Fetches one page of wallet transactions from wallets/transactions, decoded into
 * WalletTransactionHistoryResponse. The paging arguments become string query parts, and getHeaders
 * sends the cached wallet ROPC token as a Bearer header.
 */
package com.soldevex.loyalty.tools.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.WalletTransactionHistoryResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetWalletTransactionHistoryRequest extends JsonObjectRequest<WalletTransactionHistoryResponse> {


    private static final String api="wallets/transactions";



    public GetWalletTransactionHistoryRequest(Integer limit,Integer offset, Response.Listener<WalletTransactionHistoryResponse> listener,
                                            Response.ErrorListener errorListener) {
        super(Method.GET, api, makeQuery(limit,offset),new JSONObject(), WalletTransactionHistoryResponse.class, listener, errorListener,"wallet");
    }

    /**
     * Because the parameters are Integers, a null limit or offset is sent as the text "null".
     * Limit 50 with offset 100 asks for the third page of fifty.
     */
    private static Query makeQuery(Integer limit,Integer offset) {
        Query query = Query.create("limit",String.valueOf(limit));
        query = Query.append(query,Query.create("offset",String.valueOf(offset)));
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
