/*
 * Carries an access token, its type and its expiry value.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.math.BigInteger;

public class CliqqShopTokenResponse extends MessageResponse {
    public String access_token;
    public String token_type;
    public BigInteger expires_in;
}
