/*
 * Carries the fields of a transaction-creation reply on top of MessageResponse.
 * GetTransactionListResponse.createOrUpdate copies them into a stored row, taking expiryDate first
 * and expDate only when expiryDate is null.
 */
package com.soldevex.loyalty.tools.requests.response.Biller7Pay;

import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.io.Serializable;
import java.math.BigDecimal;

public class CreateTransactionForBillerResponse extends MessageResponse implements Serializable {
    public String id;
    public String token;
    public String merchantID;
    public String payID;
    public String merchantRef;
    public BigDecimal amount;
    public String expiryDate;
    public String expDate;


}
