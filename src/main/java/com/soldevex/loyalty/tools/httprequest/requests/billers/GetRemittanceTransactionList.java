/*
 * Retrieves a page of remittance history with an authorized POST to the account's remittance path
 * and parses the reply into RemittanceHistoryResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.history.RemittanceHistoryResponse;

public class GetRemittanceTransactionList extends JsonObjectRequest<RemittanceHistoryResponse>
{
	public GetRemittanceTransactionList(int limit, int offset, Response.Listener<RemittanceHistoryResponse> listener, Response.ErrorListener errorListener)
	{
		// The last argument here is a full base URL, where the other requests pass a short host
		// name.
		super(Method.POST, String.format("account/%s/remittance", CacheManager.getMobileNumber()), makeQuery(limit, offset), RemittanceHistoryResponse.class, listener, errorListener, "https://api.example/loyalty-api/");
	}

	private static Query makeQuery(int limit, int offset)
	{
		// Paging goes in the query. A limit of 10 and an offset of 20, for example, add a limit
		// pair of 10 and then an Offset pair of 20 after authorization.
		return Query.append(Query.append(Query.requireAuthorization(), Query.create("limit", limit)), Query.create("Offset", offset));
	}
}
