/*
 * Holds a payment status and a payment identifier as strings, and is Serializable.
 */
package com.soldevex.loyalty.tools.requests.response.Biller7Pay;

import java.io.Serializable;

public class StatusFor7PayTransactionResponse implements Serializable {
    public String paymentStatus;
    public String sevenPayID;

}
