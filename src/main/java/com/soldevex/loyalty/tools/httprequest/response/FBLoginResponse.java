/*
 * A login response that also carries a Facebook access token.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class FBLoginResponse extends LoginResponse {
    public String facebookAccessToken;
}
