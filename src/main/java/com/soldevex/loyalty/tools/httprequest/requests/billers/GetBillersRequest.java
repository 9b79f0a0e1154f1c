/*
 * Loads the biller list with a plain GET of a fixed absolute file address, without query or body,
 * and parses it into BillerResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.BillerResponse;

public class GetBillersRequest extends JsonObjectRequest<BillerResponse> {
    private static final String STUB = "https://files.example/wallet_billers/billers.json";

    public GetBillersRequest(Response.Listener<BillerResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, STUB, BillerResponse.class, listener, errorListener, "wallet");
    }
}
