/*
 * One page of money transfer history: a list of transactions plus a nextUrl string, wrapped in the
 * shared message fields.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class TransferMoneyHistoryResponse extends MessageResponse {
	public TransferMoneyHistory data;

	public class TransferMoneyHistory
	{
		public List<Transaction> transactions;
		public String nextUrl;

		/**
		 * Private, so only code inside TransferMoneyHistoryResponse can call this constructor
		 * directly.
		 */
		private TransferMoneyHistory() {}
	}
	
	public class Transaction
	{
		public String senderMobileNumber;
		public String recipientMobileNumber;
		public String referenceNumber;
		public BigDecimal amount;
		public Date transactionDateTime;

		private Transaction() {}
	}

}
