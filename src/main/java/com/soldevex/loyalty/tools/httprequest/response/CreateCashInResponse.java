/*
 * Holds a cash-in result under data: the reference and mobile numbers; the amount, convenience fee
 * and total as BigDecimal; the transaction and expiry times; and the status and remarks.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import java.math.BigDecimal;
import java.util.Date;

public class CreateCashInResponse extends MessageResponse {

	public CreateCashIn data;

	public class CreateCashIn {
		public String referenceNumber;
		public String mobileNumber;
		public BigDecimal amount;
		public BigDecimal convenienceFee;
		public BigDecimal totalAmount;
		public Date transactionDateTime;
		public Date expiryDateTime;
		public String status;
		public String remarks;
		public String payID7Connect;
	}

}
