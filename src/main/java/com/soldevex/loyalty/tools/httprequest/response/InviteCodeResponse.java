/*
 * Carries an invite code and whether the user has redeemed, both as strings.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class InviteCodeResponse extends MessageResponse {
    public String code;
    public String userHasRedeemed;
}
