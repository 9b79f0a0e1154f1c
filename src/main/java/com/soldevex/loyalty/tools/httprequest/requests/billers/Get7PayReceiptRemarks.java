/*
 * Fetches the receipt remarks file from the URL QueryHandler maps that name to and passes the body
 * to the listener as a plain, unparsed string.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;

public class Get7PayReceiptRemarks extends StringRequest
{
	public Get7PayReceiptRemarks(Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, QueryHandler.get7PayURLForFile("receiptremarks"), listener, errorListener);
	}
}
