/*
 * Asks the rewards backend for the mobile app version record for Android with a GET, decoded into
 * AppVersionResponse.
 */
package com.soldevex.loyalty.tools.requests.version;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.AppVersionResponse;

public class GetAppVersionRequest extends JsonObjectRequest<AppVersionResponse>
{
    public GetAppVersionRequest(Response.Listener<AppVersionResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "apiv1/getMobileAppVersion", makeQuery(), AppVersionResponse.class, listener, errorListener,"rewards");
    }

    private static Query makeQuery()
    {
        // The only query part is os=ANDROID. There is no requireAuthorization part and no mobile
        // number in the path, unlike the account requests.
        Query query = Query.create("os", "ANDROID");
        return query;
    }
}
