/*
 * Holds the parsed wallet access and refresh tokens, their expiry and the token type.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.math.BigInteger;

public class WalletCredentialsResponse extends MessageResponse {
	public String access_token;
	public BigInteger expires_in;
	public String refresh_token;
	public String token_type;
}
