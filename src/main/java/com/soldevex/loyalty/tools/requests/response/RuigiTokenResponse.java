/*
 * MessageResponse that also carries the wifiAccessToken returned by the server.
 */
package com.soldevex.loyalty.tools.requests.response;

public class RuigiTokenResponse extends MessageResponse {
	public String wifiAccessToken;
}
