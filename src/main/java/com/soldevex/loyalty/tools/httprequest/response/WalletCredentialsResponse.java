/*
 * Reply with access and refresh tokens, a token type and an expiry value.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import java.math.BigInteger;

public class WalletCredentialsResponse extends MessageResponse {
	public String access_token;
	public String token_type;
	public BigInteger expires_in;
	public String refresh_token;
}
