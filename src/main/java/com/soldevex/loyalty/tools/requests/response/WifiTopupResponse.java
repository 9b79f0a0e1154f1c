/*
 * Parsed wifi top-up result whose handle judges success from the inherited status and the
 * reference number.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;

import java.math.BigInteger;

public class WifiTopupResponse extends MessageResponse {
    public BigInteger topupAmount;
    public String requestingMobileNumber;
    private String transactionReferenceNumber;
	public BigInteger pointsSpent;
	public BigInteger totalPointsUsed;
    public BigInteger totalDataPurchased;
    public BigInteger uploadLimit;
    public BigInteger downloadLimit;

   @Override
   public boolean handle(Context context) throws CliqqException
    {
	    // Success needs both status 0 and a reference number. Status 0 without a reference number
	    // falls through and returns false, unless message contains "BLOCKED".
	    if(status == 0 && transactionReferenceNumber != null)
        {
            return true;
        }
        else if(message.contains("BLOCKED")  || 401 == status)
        {
            throw new BlockedAccountException(context);
        }

        return false;
    }
}
