/*
 * Holds the reply to a biller transaction request and checks it for a blocked or unauthenticated
 * account. GetTransactionListResponse.createOrUpdate copies its payID, merchant fields, amounts
 * and expiry date into a stored PENDING payment row.
 */
package com.soldevex.loyalty.tools.httprequest.response.Biller7Pay;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.tools.httprequest.response.Response;

import java.io.Serializable;
import java.math.BigDecimal;

public class CreateTransactionForBillerResponse extends Response implements Serializable{

	public String status;
	public String id;
	public String token;
	public String merchantRef;
	public String merchantID;
	public String payID;
	public BigDecimal serviceCharge;
	public BigDecimal adjustedAmount;
	public BigDecimal amount;
	public String expDate;
	public String errorCode;
	public String expiryDate;
	
	

	@Override
	public String toString() {
		// message is inherited from Response, and a null status prints as "null".
		return "[Response code "+ status + "] : " + message;
	}	

	@Override
	public boolean handle(final Context context) throws CliqqException {
		
		// Any of these markers means a blocked or unauthenticated account. A missing message,
		// status or errorCode simply carries no marker.
		if((message != null && message.contains("BLOCKED")) || 
				(message != null && message.contains("authentication")) ||
				(status != null && status.contains("BLOCKED")) || 
				(status != null && status.contains("authentication")) ||
				"401".equals(errorCode)
				){
			
			// The exception is built from the caller's context and ends handling, so no result is
			// returned.
			throw new BlockedAccountException(context);
		
		}
		
		// Returns true for every reply without a marker, including one whose fields are all null.
		return true;
	}	
	
}
