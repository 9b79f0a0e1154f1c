/*
 * Loads the biller category list with a plain GET of a fixed absolute file address, with no query
 * or body, and parses the result into BillerCategoryResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.BillerCategoryResponse;

public class GetBillersCategoryListRequest extends JsonObjectRequest<BillerCategoryResponse> {
    /**
     * This is an absolute URL, unlike the relative paths the other requests pass.
     */
    private static final String STUB = "https://files.example/wallet_billers/biller_categories.json";

    public GetBillersCategoryListRequest(Response.Listener<BillerCategoryResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, STUB, BillerCategoryResponse.class, listener, errorListener, "wallet");
    }
}
