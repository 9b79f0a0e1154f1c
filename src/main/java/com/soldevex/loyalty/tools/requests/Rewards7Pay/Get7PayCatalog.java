/*
 * Fetches the 7Pay catalog as a raw string with a plain GET, using the URL from
 * QueryHandler.get7PayURLForFile("catalog"); parsing is left to the listener.
 */
package com.soldevex.loyalty.tools.requests.Rewards7Pay;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;

public class Get7PayCatalog extends StringRequest {
    public Get7PayCatalog(Response.Listener<String> response, Response.ErrorListener errorListener) {
        super(Method.GET,
                QueryHandler.get7PayURLForFile("catalog"),
                response,
                errorListener);
    }
}
