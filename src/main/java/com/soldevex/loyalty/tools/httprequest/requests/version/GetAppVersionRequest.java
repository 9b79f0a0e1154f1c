/*
 * Asks the rewards service for the mobile app version for Android with a GET whose only parameter
 * is os, and parses the reply as an AppVersionResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.version;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.AppVersionResponse;

public class GetAppVersionRequest extends JsonObjectRequest<AppVersionResponse>
{
	public GetAppVersionRequest(Response.Listener<AppVersionResponse> listener, Response.ErrorListener error)
	{
		super(Method.GET, "apiv1/getMobileAppVersion", makeQuery(), AppVersionResponse.class, listener, error, "rewards");
	}

	/**
	 * Unlike the history queries, this one has no Query.requireAuthorization() part, only the os
	 * parameter.
	 */
	private static Query makeQuery()
	{
		return Query.create("os", "ANDROID");
	}
}
