/*
 * POST to the Wi-Fi portal's login path that hands username and password to
 * QueryHandler.processUrl as the query, returning the reply as plain text.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;

public class PostWifiConnectRequest extends StringRequest {

    public PostWifiConnectRequest(String username, String password, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, QueryHandler.processUrl("login", makeQuery(username, password), "http://wifi-portal.example/"), listener, errorListener);

    }

    /**
     * Creates the pairs in the order username, password, using both values exactly as given.
     */
    private static Query makeQuery(String username, String password) {
        return Query.append(Query.create("username", username), Query.create("password", password));
    }
}
