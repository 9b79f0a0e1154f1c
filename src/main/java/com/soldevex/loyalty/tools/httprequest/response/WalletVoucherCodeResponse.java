/*
 * Reply that adds a total balance, kept as a string, to the shared message fields.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class WalletVoucherCodeResponse extends MessageResponse{
	public String totalBalance;
}
