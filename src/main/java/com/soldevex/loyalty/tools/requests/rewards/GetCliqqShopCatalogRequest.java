/*
 * Fetches the rewards tag listing from the "ecms" service. The device-origin parameter is written
 * straight into the path, so no Query object is passed.
 */
package com.soldevex.loyalty.tools.requests.rewards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.CliqqShopResponse;

import java.util.Map;

public class GetCliqqShopCatalogRequest extends JsonObjectRequest<CliqqShopResponse> {
    public GetCliqqShopCatalogRequest(Response.Listener<CliqqShopResponse> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, "api/v1/tags/REWARDS?deviceOrigin=CLIQQ", CliqqShopResponse.class, successListener, errorListener, "ecms");
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Headers headers = new Headers();

        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + CacheManager.getCliqqShopToken());
        return headers;
    }
}
