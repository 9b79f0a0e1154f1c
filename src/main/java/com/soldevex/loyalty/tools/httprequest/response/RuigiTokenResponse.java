/*
 * Reply that adds a single wifiAccessToken string to the shared message fields.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class RuigiTokenResponse extends MessageResponse {

    public String wifiAccessToken;
}
