/*
 * Stores wallet transactions as History rows. Each entry maps its free-text type to a HistoryType,
 * picks an id from the reference number, links source and destination Contacts, and saves the row.
 * The wrapper only holds the list; saving happens entry by entry.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class WalletTransactionHistoryResponse extends MessageResponse {
	public WalletTransactionHistory data;

	public class WalletTransactionHistory
	{
		public ArrayList<Transactions> transactions;
	}

	public class Transactions
	{
		public String type;
		public String sourceMobileNumber;
		public String destinationMobileNumber;
		public String referenceNumber;
		public BigDecimal amount;
		public String remarks;
		public Date dateTime;

		public History createOrUpdate(DatabaseHelper databaseHelper){
			try{

				Dao<History, String> dao = databaseHelper.getHistoryDao();

				// A fresh History is built on every call, so saving replaces the stored values for
				// this id with this object's values.
				History history = new History();

                // Maps the reply type to a HistoryType name. For example, "Transaction Reversal"
                // becomes "wallet_transaction reversal" and then "wallet_transaction_reversal". A
                // type that matches none of the branches leaves the history type unset.
                String strType = ("wallet_"+ type.toLowerCase()).replaceAll("\\s", "_");

                if(strType.equals(History.HistoryType.wallet_credit.toString())) {
                    history.setType(History.HistoryType.wallet_credit);
                }
                else if(strType.equals(History.HistoryType.wallet_debit.toString())) {
                    history.setType(History.HistoryType.wallet_debit);
                }
                else if(strType.equals(History.HistoryType.wallet_transfer.toString())) {
                    history.setType(History.HistoryType.wallet_transfer);
                }
                else if(strType.equals(History.HistoryType.wallet_redeem.toString())) {
                    history.setType(History.HistoryType.wallet_redeem);
                }
				else if(strType.equals(History.HistoryType.wallet_transaction_reversal.toString())) {
					// Reversal and return rows get an "r_" prefix, so for reference 123 the id is
					// "r_123" and the row does not replace the one stored under "123".
					history.setId("r_"+referenceNumber);
					history.setType(History.HistoryType.wallet_transaction_reversal);
				}
				else if(strType.equals(History.HistoryType.wallet_transaction_return.toString())) {
					history.setId("r_"+referenceNumber);
					history.setType(History.HistoryType.wallet_transaction_return);
				}

				// Every other type, including unmatched ones, uses the plain reference number as
				// its id.
				if (history.getId() == null) {
                    history.setId(referenceNumber);
                }
				
				Dao<Contact, String> daoContact = databaseHelper.getContactDao();
				history.setSender(Contact.createOrUpdate(daoContact, sourceMobileNumber));
				history.setRecipient(Contact.createOrUpdate(daoContact, destinationMobileNumber));

				history.setAmount(amount);
				history.setAmountType(History.BalanceType.money);

				history.setDateCreated(dateTime);
				history.setRemarks(remarks);

				// The save status is only printed to standard output; the method returns the
				// History either way.
				Dao.CreateOrUpdateStatus status = dao.createOrUpdate(history);
				System.out.print(status);

				return history;

			}
			catch(Exception e){
				e.printStackTrace();
			}

			return null;
		}
	}
}
