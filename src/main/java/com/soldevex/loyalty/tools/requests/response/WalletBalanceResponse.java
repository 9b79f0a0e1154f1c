/*
 * Parsed wallet balance under data: the BigDecimal balance and its mobile number.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.math.BigDecimal;

public class WalletBalanceResponse extends MessageResponse {
	public WalletBalance data;
	
	public class WalletBalance{
		public BigDecimal balance;
		public String mobileNumber;
	}
}
