/*
 * Carries an access token, its type, and an expiry value as a BigInteger.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import java.math.BigInteger;

public class CliqqShopTokenResponse extends MessageResponse {
    public String access_token;
    public String token_type;
    public BigInteger expires_in;
}
