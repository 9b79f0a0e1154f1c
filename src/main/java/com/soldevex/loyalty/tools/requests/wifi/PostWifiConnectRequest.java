/*
 * Logs into the cliqqwifi base by POSTing to the "login" path. The username and password are
 * placed in the query given to QueryHandler.processUrl rather than in a request body.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;

public class PostWifiConnectRequest extends StringRequest {

    public PostWifiConnectRequest(String username, String password, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Compared with GetWifiConnectRequest, this uses the same "login" path but with POST and
        // with the credentials query.
        super(Request.Method.POST, QueryHandler.processUrl("login",makeQuery(username, password), "http://cliqqwifi/"), listener, errorListener);
    }

    private static Query makeQuery(String username, String password) {
        Query query = Query.create("username", username);
        query = Query.append(query, Query.create("password", password));
        return query;
    }
}
