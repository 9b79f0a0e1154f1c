/*
 * Turns parsed money-request history into stored History rows. Each
 * TransferMoneyRequestHistoryResponseElement builds a fresh History from its request fields. It
 * links sender and recipient Contacts through Contact.createOrUpdate and saves the History with
 * the DatabaseHelper's history DAO, using the inherited referenceNumber as the id.
 */
package com.soldevex.loyalty.tools.requests.response;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.History.History.BalanceType;
import com.soldevex.loyalty.Models.History.History.HistoryType;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.response.history.HistoryResponseElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class TransferMoneyRequestHistoryResponse extends MessageResponse {
	public TransferMoneyRequest data;
	
	public class TransferMoneyRequest{		
		public ArrayList<TransferMoneyRequestHistoryResponseElement> moneyTransferRequests;
		public String nextUrl;
	}
	
	public class TransferMoneyRequestHistoryResponseElement extends HistoryResponseElement{		
		BigDecimal amount;
		Date requestDateTime;
		String requesteeMobileNumber;
		String requesterMobileNumber;
		String status;

		/**
		 * Returns the saved History, or null if any step throws; Contacts handled before the
		 * failure are not rolled back.
		 */
		public History createOrUpdate(DatabaseHelper databaseHelper) {
			History history = null;
			try {				
            	Dao<History, String> dao = databaseHelper.getHistoryDao();
            	Dao<Contact, String> contactDao = databaseHelper.getContactDao();
            	// A new History is built rather than loaded, so on update any column not set below
            	// is written from the new object's defaults.
            	history = new History();
            	history.setDateCreated(requestDateTime);
                
                
                // The requester is recorded as sender and the requestee as recipient.
                Contact sender = Contact.createOrUpdate(contactDao, requesterMobileNumber);
                history.setSender(sender);
                Contact recipient = Contact.createOrUpdate(contactDao, requesteeMobileNumber);
                history.setRecipient(recipient);

                history.setStatus(status);
                
                history.setAmount(amount);
                history.setAmountType(BalanceType.money);
                history.setType(HistoryType.wallet_request);
                // The id comes from referenceNumber inherited from HistoryResponseElement, so
                // fetching the same request again updates one row.
                history.setId(referenceNumber);
                dao.createOrUpdate(history);
    			
			}
			catch(Exception e) {
				e.printStackTrace();
				history = null;
			}
			
	        return history;
		}
	}
}
