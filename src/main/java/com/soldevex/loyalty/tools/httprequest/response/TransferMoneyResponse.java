/*
 * Result of a money transfer: both mobile numbers, a reference number, the amount and the
 * transaction time.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import java.math.BigDecimal;
import java.util.Date;

public class TransferMoneyResponse extends MessageResponse {
	public TransferMoney data;
	
	public class TransferMoney
	{
		public String senderMobileNumber;
		public String recipientMobileNumber;
		public String referenceNumber;
		public BigDecimal amount;
		public Date transactionDateTime;
	}

}
