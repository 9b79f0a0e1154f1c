/*
 * Follows the same pattern as the category request: a GET of the fixed absolute URL in STUB with
 * "wallet", parsed as BillerResponse, with no query, body or header override.
 */
package com.soldevex.loyalty.tools.requests.billers;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.BillerResponse;

public class GetBillersRequest extends JsonObjectRequest<BillerResponse> {

    private static final String STUB = "https://dl.dropboxusercontent.com/u/10000001/wallet_billers/billers.json";

    public GetBillersRequest(Response.Listener<BillerResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, STUB, BillerResponse.class, listener, errorListener, "wallet");
    }

}
