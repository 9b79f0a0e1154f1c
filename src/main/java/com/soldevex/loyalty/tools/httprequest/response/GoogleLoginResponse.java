/*
 * A login response that also carries a Google access token and a saved email.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class GoogleLoginResponse extends LoginResponse {
	public String googleAccessToken;
	public String savedEmail;
}
