/*
 * Parsed money transfer history: a list of transactions and a nextUrl string. The nested types are
 * private, so only this class can name them.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class TransferMoneyHistoryResponse extends MessageResponse {
	TransferMoneyHistory data;

	private class TransferMoneyHistory {
		String nextUrl;
		List<Transaction> transactions;
	}

	private class Transaction {
		String referenceNumber;
		BigDecimal amount;
		String senderMobileNumber;
		String recipientMobileNumber;
		Date transactionDateTime;
	}
}
