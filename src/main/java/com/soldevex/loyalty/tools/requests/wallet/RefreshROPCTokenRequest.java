/*
 * Exchanges the cached wallet refresh token for new credentials at accounts/oauth2/token using the
 * refresh_token grant, decoded into WalletCredentialsResponse. As in the client credentials
 * request, the JSON body passed to the base class is replaced by a form-encoded body from getBody
 * and labelled by getBodyContentType.
 */
package com.soldevex.loyalty.tools.requests.wallet;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.WalletCredentialsResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class RefreshROPCTokenRequest extends JsonObjectRequest<WalletCredentialsResponse> {

    public RefreshROPCTokenRequest(Response.Listener<WalletCredentialsResponse> listener,
                                            Response.ErrorListener errorListener) {
        super(Method.POST, "accounts/oauth2/token", null,new JSONObject(), WalletCredentialsResponse.class, listener, errorListener,"wallet_auth");
    }
    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getBody()
    {
        byte[] byteArray = null;
        Query body=Query.create("client_id","YOUR_CLIENT_ID");
        body=Query.append(body,Query.create("client_secret","YOUR_CLIENT_SECRET"));
        body=Query.append(body,Query.create("response_type","token"));
        body=Query.append(body,Query.create("grant_type","refresh_token"));
        body=Query.append(body,Query.create("refresh_token",CacheManager.getWalletRefreshRopcToken()));
        if (body != null) {
            final String encoding = "utf-8";
            try {
                byteArray=body.toString().getBytes(encoding);
            } catch (UnsupportedEncodingException uee) {
                // the body holds the client secret and refresh token, so it is not logged
                VolleyLog.wtf( "Unsupported Encoding while trying to get the bytes of the request body using %s",
                        encoding);
            }
        }
        return byteArray;
    }
}
