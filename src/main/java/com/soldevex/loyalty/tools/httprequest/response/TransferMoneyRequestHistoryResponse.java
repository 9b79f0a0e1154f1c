/*
 * Stores requests for money as History rows. Each element builds a fresh History, links sender and
 * recipient Contacts by mobile number, and saves it under the element's reference number.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.tools.httprequest.response.history.HistoryResponseElement;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class TransferMoneyRequestHistoryResponse extends MessageResponse {
	
	public TransferMoneyRequest data;

	public class TransferMoneyRequest {
		public ArrayList<TransferMoneyRequestHistoryResponseElement> moneyTransferRequests;
		public String nextUrl;
	}

	public class TransferMoneyRequestHistoryResponseElement extends HistoryResponseElement {
		public String requesterMobileNumber;
		public String requesteeMobileNumber;
		public BigDecimal amount;
		public Date requestDateTime;
		public String status;

		/**
		 * Returns the saved History, or null if a DAO or contact step throws. The requester
		 * becomes the sender and the requestee the recipient, always typed as a money wallet
		 * request.
		 */
		public History createOrUpdate(DatabaseHelper helper) {
			try{
				Dao<History, String> dao = helper.getHistoryDao();
				Dao<Contact, String> daoContact = helper.getContactDao();
				
				History history = new History();
                history.setDateCreated(requestDateTime);
                history.setSender(Contact.createOrUpdate(daoContact, requesterMobileNumber));
                history.setRecipient(Contact.createOrUpdate(daoContact, requesteeMobileNumber));
                history.setStatus(status);
                history.setAmount(amount);
				history.setAmountType(History.BalanceType.money);
				history.setType(History.HistoryType.wallet_request);
                // The id is the reference number, so a repeated request with the same reference
                // overwrites the earlier row instead of adding another.
                history.setId(referenceNumber);

                dao.createOrUpdate(history);
                
                return history;
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
	}
}
