/*
 * Maps a cash-in result. The nested data object holds its reference, mobile number, amounts, fee,
 * total, status and timestamps.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.math.BigDecimal;
import java.util.Date;

public class CreateCashInResponse extends MessageResponse {
    public CreateCashIn data;

    /**
     * Amounts use BigDecimal so they keep exact decimals.
     */
    public class CreateCashIn {
        public String referenceNumber;
        public String mobileNumber;
        public BigDecimal amount;
        public String remarks;
        public Date expiryDateTime;
        public Date transactionDateTime;
        public BigDecimal convenienceFee;
        public String status;
        public BigDecimal totalAmount;
        public String payID7Connect;
    }
}
