/*
 * Fetches the account birthday with an authorized GET on the birthday path of the cached mobile
 * number. The empty JSONObject fills the body parameter of the parent constructor, and the reply
 * becomes a GetBirthdayResponse.
 */
package com.soldevex.loyalty.tools.requests.accounts;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.GetBirthdayResponse;

import org.json.JSONObject;

public class GetBirthdayRequest extends JsonObjectRequest<GetBirthdayResponse> {
    public GetBirthdayRequest(Response.Listener<GetBirthdayResponse> responseListener, Response.ErrorListener errorListener) {
        super(
                Method.GET,
                "apiv1/account/"+ CacheManager.getMobileNumber() + "/birthday",
                GetBirthdayRequest.makeQuery(),
                new JSONObject(),
                GetBirthdayResponse.class,
                responseListener,
                errorListener,
                "rewards"
        );
    }

    /**
     * Only the authorization query is needed, because the path already identifies the account.
     */
    private static Query makeQuery(){
        return Query.requireAuthorization();
    }

}
