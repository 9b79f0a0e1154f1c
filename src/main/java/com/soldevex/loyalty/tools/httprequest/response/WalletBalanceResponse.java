/*
 * Reply holding one mobile number and its wallet balance as a BigDecimal.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import java.math.BigDecimal;

public class WalletBalanceResponse extends MessageResponse {
	public WalletBalance data;

	public class WalletBalance
	{
		public String mobileNumber;
		public BigDecimal balance;
	}
}
