/*
 * Holds the claim code, tracking number and status returned from a redemption.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class CliqqShopRedeemResponse extends MessageResponse {

	public String claimCode;
	public String trackingNumber;
	public String redeemStatus;

}
