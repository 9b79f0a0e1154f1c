/*
 * Carries one payment's identifier and payment status as serializable text fields.
 */
package com.soldevex.loyalty.tools.httprequest.response.Biller7Pay;

import java.io.Serializable;

public class StatusFor7PayTransactionResponse implements Serializable {

    public String sevenPayID;
    public String paymentStatus;
}
