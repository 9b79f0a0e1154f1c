/*
 * Sends a GET to the "news" path in the "loyalty" group and parses the body into NewsResponse,
 * using the base constructor that takes no query and no body.
 */
package com.soldevex.loyalty.tools.requests.news;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.NewsResponse;

public class GetNewsRequest extends JsonObjectRequest<NewsResponse> {
    public GetNewsRequest(Response.Listener<NewsResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "news",NewsResponse.class, listener, errorListener, "loyalty");
    }
}
