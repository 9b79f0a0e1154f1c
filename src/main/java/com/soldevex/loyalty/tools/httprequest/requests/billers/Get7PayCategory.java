/*
 * Fetches the category file from the address QueryHandler resolves for that name and delivers its
 * raw text to the listener without parsing.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;

public class Get7PayCategory extends StringRequest
{
	public Get7PayCategory(Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, QueryHandler.get7PayURLForFile("category"), listener, errorListener);
	}
}
