/*
 * Carries two nullable flags from the server, hasPin and result.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class HasPinResponse extends MessageResponse {
    public Boolean hasPin;
	public Boolean result;
}
