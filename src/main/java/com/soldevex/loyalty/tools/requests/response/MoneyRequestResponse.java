/*
 * Maps a money request reply. The nested data object holds the reference, both mobile numbers, the
 * amount, time, status and message.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.math.BigDecimal;
import java.util.Date;

public class MoneyRequestResponse extends MessageResponse {
    public MoneyRequest data;

    public class MoneyRequest {
        public String referenceNumber;
        public String requesterMobileNumber;
        public String requesteeMobileNumber;
        public BigDecimal amount;
        public Date requestDateTime;
        public String status;
        public String message;
    }
}
