/*
 * Turns parsed wallet transaction history into stored History rows. Each Transactions entry builds
 * a new History keyed by referenceNumber and maps its type string onto a wallet_ HistoryType. It
 * links source and destination Contacts via Contact.createOrUpdate and saves through the
 * DatabaseHelper's history DAO.
 */
package com.soldevex.loyalty.tools.requests.response;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.History.History.BalanceType;
import com.soldevex.loyalty.Models.History.History.HistoryType;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class WalletTransactionHistoryResponse extends MessageResponse {
	public WalletTransactionHistory data;
	
	public class WalletTransactionHistory{
		public ArrayList<Transactions> transactions;
	}
	
	public class Transactions{
		String referenceNumber;
		String type;
		String sourceMobileNumber;
		String destinationMobileNumber;
		Date     dateTime;
		BigDecimal amount;
		
		/**
		 * Returns the saved History, or null when any step throws.
		 */
		public History createOrUpdate(DatabaseHelper databaseHelper) {
			History history = null;
			
			try {				
            	Dao<History, String> dao = databaseHelper.getHistoryDao();
            	history = new History();
            	history.setId(referenceNumber);
            	// The type is lowercased and prefixed, then compared with each enum value's
            	// toString: "CREDIT" becomes "wallet_credit". A null type throws here, so nothing
            	// is saved and null is returned.
            	String walletHistoryType = type.toLowerCase();
            	walletHistoryType = "wallet_"+walletHistoryType;
            	
            	// Only credit, debit, transfer and redeem are recognised. Any other type leaves
            	// the History type unset, and the row is still saved.
            	if(walletHistoryType.equals(HistoryType.wallet_credit.toString())){
            		history.setType(HistoryType.wallet_credit);
            	} else if(walletHistoryType.equals(HistoryType.wallet_debit.toString())){
            		history.setType(HistoryType.wallet_debit);
            	} else if(walletHistoryType.equals(HistoryType.wallet_transfer.toString())){
            		history.setType(HistoryType.wallet_transfer);
            	}else if(walletHistoryType.equals(HistoryType.wallet_redeem.toString())){
            		history.setType(HistoryType.wallet_redeem);
            	}
                Dao<Contact, String> contactDao = databaseHelper.getContactDao();
                // The source number becomes the sender and the destination number becomes the
                // recipient.
                history.setSender(Contact.createOrUpdate(contactDao, sourceMobileNumber));
                history.setRecipient(Contact.createOrUpdate(contactDao, destinationMobileNumber));
                history.setAmount(amount);
                history.setAmountType(BalanceType.money);
                
                history.setDateCreated(dateTime);
                
                // The create-or-update status is only printed to standard output.
                CreateOrUpdateStatus ret = dao.createOrUpdate(history);
                
                System.out.print(ret);
			}
			catch(Exception e) {
				e.printStackTrace();
				history = null;
			}
			
	        return history;
		}
	}
}
