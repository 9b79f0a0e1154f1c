/*
 * Logs into the wallet auth service by POSTing to accounts/login and parses a
 * WalletCredentialsResponse. The constructor hands the superclass an empty JSON body but keeps the
 * PIN in a field. getBody and getBodyContentType then replace the payload with a form built from
 * client_id, client_secret, the cached mobile number as username, and the PIN as password. The
 * headers carry the wallet access token.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WalletCredentialsResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetROPCtokenRequest extends JsonObjectRequest<WalletCredentialsResponse>
{
	public GetROPCtokenRequest(String walletPin, Response.Listener<WalletCredentialsResponse> listener, Response.ErrorListener error)
	{
		super(Method.POST, "accounts/login", (Query)null, new JSONObject(), WalletCredentialsResponse.class,
				listener, error, "wallet_auth_login");
		// Assigned after super returns; the body is read through getBody only when the request is
		// sent, so the PIN is set by then.
		pin = walletPin;
	}

	/**
	 * Used only in getBody; it is never put into the JSON body passed to the superclass.
	 */
	private final String pin;

	/**
	 * Declares the form encoding that getBody produces, so the server does not read the payload as
	 * JSON.
	 */
	@Override
	public String getBodyContentType()
	{
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}

	// Form-encoded resource owner password credentials
	@Override
	public byte[] getBody()
	{
		byte[] body = null;

		// Parameters are appended in the order client_id, client_secret, username, password. The
		// body is the text of query.toString(), so Query controls the wire format. The mobile
		// number is read at send time here, not at construction.
		Query query = Query.append(
				Query.append(
						Query.append(
								Query.create("client_id", "YOUR_CLIENT_ID"),
								Query.create("client_secret", "YOUR_CLIENT_SECRET")
						),
						Query.create("username", CacheManager.getMobileNumber())
				),
				Query.create("password", pin)
		);

		String encoding = "utf-8";

		if(query != null)
		{
			try
			{
				// UTF-8 is a charset every Java platform must support, so the catch path should
				// not run. If it did, the request would go out with a null body.
				body = query.toString().getBytes(encoding);
			}
			catch (UnsupportedEncodingException e)
			{
				VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of the request body using %s",
						encoding);

				return null;
			}
		}

		return body;
	}

	/**
	 * Uses the access token, not the ROPC token, because this request is the one that returns
	 * wallet credentials.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> headers = new HashMap<>();
		String token = "Bearer " + CacheManager.getWalletAccessToken();
		headers.put("Authorization", token);
		return headers;
	}
}
