package com.soldevex.loyalty.tools.httprequest.response.kyc;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.math.BigInteger;

/**
 * Contains an auth token to be used in future requests
 */
public class GetAccessTokenResponse extends MessageResponse {
    /**
     * Token sent with later requests.
     */
    public String access_token;
    /**
     * BigInteger accepts any size of number the server returns.
     */
    public BigInteger expires_in;
    public String token_type;
}
