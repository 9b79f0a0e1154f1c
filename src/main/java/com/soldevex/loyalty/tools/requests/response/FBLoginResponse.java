/*
 * A login response that also carries a separate access token.
 */
package com.soldevex.loyalty.tools.requests.response;

public class FBLoginResponse extends LoginResponse {
    public String facebookAccessToken;
}
