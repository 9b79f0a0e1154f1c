/*
 * Holds a money request under data: the reference number, the requester and requestee mobile
 * numbers, the amount as BigDecimal, the request time, the status and the message.
 */
package com.soldevex.loyalty.tools.httprequest.response;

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
