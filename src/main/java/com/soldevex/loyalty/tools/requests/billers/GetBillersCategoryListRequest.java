/*
 * Loads biller categories with a plain GET of the fixed absolute URL held in STUB, passing
 * "wallet" and parsing a BillerCategoryResponse. It uses the shorter superclass constructor, which
 * takes no query or body.
 */
package com.soldevex.loyalty.tools.requests.billers;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.BillerCategoryResponse;

public class GetBillersCategoryListRequest extends JsonObjectRequest<BillerCategoryResponse> {

    private static final String STUB = "https://dl.dropboxusercontent.com/u/10000001/wallet_billers/biller_categories.json";

    public GetBillersCategoryListRequest(Response.Listener<BillerCategoryResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, STUB, BillerCategoryResponse.class, listener, errorListener, "wallet");
    }

}
