/*
 * Carries the claim code, status and tracking number of a redemption.
 */
package com.soldevex.loyalty.tools.requests.response;

public class CliqqShopRedeemResponse extends MessageResponse {
    public String claimCode;
    public String redeemStatus;
    public String trackingNumber;
}
