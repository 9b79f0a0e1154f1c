/*
 * Fetches one page of wallet cash-in transactions, decoded into AddMoneyHistoryResponse. makeQuery
 * turns limit and offset into string query parts. getHeaders sends a Bearer token built from the
 * cached wallet ROPC token instead of using an authorization query part.
 */
package com.soldevex.loyalty.tools.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.AddMoneyHistoryResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddMoneyRequestHistory extends JsonObjectRequest<AddMoneyHistoryResponse> {


    private static final String api="wallets/cash-in-transactions";



    public AddMoneyRequestHistory(Integer limit,Integer offset, Response.Listener<AddMoneyHistoryResponse> listener,
                                            Response.ErrorListener errorListener) {
        super(Method.GET, api, makeQuery(limit,offset),new JSONObject(), AddMoneyHistoryResponse.class, listener, errorListener,"wallet");
    }

    /**
     * Both arguments are boxed Integers, so a null value goes through String.valueOf(Object) and
     * is sent as the text "null". Limit 10 with offset 30 asks for the fourth page of ten.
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
