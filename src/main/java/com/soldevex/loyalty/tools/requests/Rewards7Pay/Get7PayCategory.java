/*
 * Fetches the 7Pay category list as a raw string with a plain GET, using the URL from
 * QueryHandler.get7PayURLForFile("category"); the listener does any parsing.
 */
package com.soldevex.loyalty.tools.requests.Rewards7Pay;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;

public class Get7PayCategory extends StringRequest {
    public Get7PayCategory(Response.Listener<String> response, Response.ErrorListener errorListener) {
        super(Method.GET,
                QueryHandler.get7PayURLForFile("category"),
                response,
                errorListener);
    }
}
