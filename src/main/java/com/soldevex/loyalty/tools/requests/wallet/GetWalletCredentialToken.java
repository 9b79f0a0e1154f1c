/*
 * Requests a wallet access token from accounts/oauth2/token using the client_credentials grant,
 * decoded into WalletCredentialsResponse. The base class receives an empty JSON object, but
 * getBody replaces the body with a form-encoded string built from Query parts, and
 * getBodyContentType labels it as form data. These two overrides must stay in step.
 */
package com.soldevex.loyalty.tools.requests.wallet;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.WalletCredentialsResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class GetWalletCredentialToken extends JsonObjectRequest<WalletCredentialsResponse> {

    public GetWalletCredentialToken(Response.Listener<WalletCredentialsResponse> listener,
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
        body=Query.append(body,Query.create("grant_type","client_credentials"));
        if (body != null) {
            final String encoding = "utf-8";
            try {
                byteArray=body.toString().getBytes(encoding);
            } catch (UnsupportedEncodingException uee) {
                // the body holds the client secret, so it is not logged
                VolleyLog.wtf( "Unsupported Encoding while trying to get the bytes of the request body using %s",
                        encoding);
            }
        }
        return byteArray;
    }
}
