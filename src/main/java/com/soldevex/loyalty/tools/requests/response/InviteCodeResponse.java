/*
 * Carries a code and a userHasRedeemed value kept as a string.
 */
package com.soldevex.loyalty.tools.requests.response;

public class InviteCodeResponse extends MessageResponse {
    public String code;
    public String userHasRedeemed;
}
