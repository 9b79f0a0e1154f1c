/*
 * Carries download and upload limits and totals of data purchased and points used, all as
 * BigInteger.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.math.BigInteger;

public class InquireCurrentDataResponse extends MessageResponse {
    public BigInteger downloadLimit;
    public BigInteger uploadLimit;
    public BigInteger totalDataPurchased;
    public BigInteger totalPointsUsed;
}
