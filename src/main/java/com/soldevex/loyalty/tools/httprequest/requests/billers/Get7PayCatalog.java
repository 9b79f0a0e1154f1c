/*
 * Fetches the catalog file from the address QueryHandler resolves for that name and hands the
 * response text, unparsed, to the listener.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;

public class Get7PayCatalog extends StringRequest
{
	public Get7PayCatalog(Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, QueryHandler.get7PayURLForFile("catalog"), listener, errorListener);
	}
}
