/*
 * Requests the news feed with a GET to the relative path "news", sending no query or body, and
 * delivers the parsed NewsResponse to the listener.
 */
package com.soldevex.loyalty.tools.httprequest.requests.news;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.NewsResponse;

public class GetNewsRequest extends JsonObjectRequest<NewsResponse> {

    public GetNewsRequest(Response.Listener<NewsResponse> listener,
                          Response.ErrorListener errorListener) {

        super(Method.GET, "news", NewsResponse.class, listener, errorListener, "loyalty");
    }

}
