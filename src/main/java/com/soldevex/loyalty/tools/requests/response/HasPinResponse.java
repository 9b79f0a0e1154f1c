/*
 * Carries two nullable Boolean flags, result and hasPin.
 */
package com.soldevex.loyalty.tools.requests.response;

public class HasPinResponse extends MessageResponse {
    public Boolean result;
    public Boolean hasPin;
}
