/*
 * MessageResponse carrying totalBalance as a string rather than a number.
 */
package com.soldevex.loyalty.tools.requests.response;

public class WalletVoucherCodeResponse extends MessageResponse {
	public String totalBalance;
}
