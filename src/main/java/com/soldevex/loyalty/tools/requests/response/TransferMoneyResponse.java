/*
 * Parsed result of a money transfer under data: reference number, amount, both mobile numbers and
 * the transaction time.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.math.BigDecimal;
import java.util.Date;

public class TransferMoneyResponse extends MessageResponse
{
	public TransferMoney data;
	
	public class TransferMoney
	{
		public String referenceNumber;
		public BigDecimal amount;
		public String senderMobileNumber;
		public String recipientMobileNumber;
		public Date transactionDateTime;
	}
}
