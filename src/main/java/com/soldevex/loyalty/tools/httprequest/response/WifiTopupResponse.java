/*
 * Result of a wifi top-up, with data, point and limit totals, and a handle check for success or a
 * blocked account.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;

import java.math.BigInteger;

public class WifiTopupResponse extends MessageResponse {

    private String transactionReferenceNumber;
    public BigInteger totalDataPurchased;
    public String requestingMobileNumber;
    public BigInteger totalPointsUsed;
    public BigInteger topupAmount;
    public BigInteger pointsSpent;
    public BigInteger uploadLimit;
    public BigInteger downloadLimit;
    
    @Override
    public boolean handle(Context context) throws CliqqException {
    	
         // Returns true only when status is 0 and a reference number is present. A message
         // containing "BLOCKED", or status 401, throws BlockedAccountException; for example,
         // status 401 with a reference present still throws. Any other case returns false.
         if(
                 status == 0  && transactionReferenceNumber != null
                 ){
           return true;
         }
         else if((message != null && message.contains("BLOCKED")) || 401==status) {
             throw new BlockedAccountException(context);
         }
        return false;
    }
}
