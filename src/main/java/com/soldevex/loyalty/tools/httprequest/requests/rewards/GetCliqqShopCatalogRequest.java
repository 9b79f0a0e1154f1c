/*
 * Loads the REWARDS tag of the shop catalog with a GET and parses the reply into a
 * CliqqShopResponse. The device-origin filter is written straight into the path, so no Query
 * object is passed.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.CliqqShopResponse;

import java.util.Map;

public class GetCliqqShopCatalogRequest extends JsonObjectRequest<CliqqShopResponse> {

    public GetCliqqShopCatalogRequest(Response.Listener<CliqqShopResponse> listener, Response.ErrorListener error) {
        super(Method.GET,"api/v1/tags/REWARDS?deviceOrigin=CLIQQ", CliqqShopResponse.class, listener, error, "ecms");
    }


    /**
     * Builds a fresh header map on each call, with a JSON content type and a bearer token read
     * from CacheManager at send time.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new Headers();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + CacheManager.getCliqqShopToken());
        return headers;
    }
}
