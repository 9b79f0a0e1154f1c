/*
 * Holds the data purchased, points used, and upload and download limits, all as BigIntegers.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import java.math.BigInteger;

public class InquireCurrentDataResponse extends MessageResponse {

    public BigInteger totalDataPurchased, totalPointsUsed, uploadLimit, downloadLimit;

}
