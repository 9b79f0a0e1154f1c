/*
 * Result of a daily deal redemption: deal details, data and point totals, and the balance left
 * afterwards.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class RedeemDailyDealResponse extends MessageResponse {
	 public String name;
     public String type;
     public String value;
     public String description;
     private String transactionReferenceNumber;
     public String requestingMobileNumber;

     public BigInteger totalDataPurchased;
     public BigInteger totalPointsUsed;
     public BigInteger topupAmount;
     public BigInteger pointsSpent;
     public BigInteger uploadLimit;
     public BigInteger downloadLimit;
     public String image;



     public BigDecimal currentPoints;
     
     @Override
    public boolean handle(Context context) throws CliqqException {
         // Success needs both status 0 and a reference number. Otherwise, a message containing the
         // exact uppercase text "BLOCKED", or status 401, throws. For example, status 0 with no
         // reference and the message "ACCOUNT BLOCKED" throws, while status 0 with no reference
         // and no message returns false.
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
