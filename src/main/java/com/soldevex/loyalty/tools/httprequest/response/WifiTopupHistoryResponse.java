/*
 * Stores wifi top-up history as History rows. The outer createOrUpdate walks every group in data
 * and passes the History DAO to each entry. Each entry merges itself into a row found by reference
 * number, or into a new one.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.httprequest.response.history.HistoryResponseElement;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class WifiTopupHistoryResponse extends MessageResponse {
	
	private HashMap<String , ArrayList<WifiTopupHistoryEntry>> data;

	public class WifiTopupHistoryEntry extends HistoryResponseElement {
        public int points;
        public BigDecimal amount;
        
        /**
         * Returns the saved History, or null when something throws; those nulls still land in the
         * outer list.
         */
        public History createOrUpdate(Dao<History, String> dao){
        	
        	try{
        		History history= dao.queryForId(referenceNumber);
            	
            	if(null == history){
            		history = new History();
                    history.setId(referenceNumber);
            	}
            	
            	// Stores the drawable resource id as text rather than as a web address.
            	history.setImageURL(String.valueOf(R.drawable.ic_notif_wifi));
            	history.setAmountType(History.BalanceType.wifi);
            	history.setType(History.HistoryType.topup_history);
                // Points go into the amount column and the money amount into status. For example,
                // points 50 with amount 20.00 stores amount 50 and status "20.00".
                history.setAmount(new BigDecimal(points));
            	history.setStatus(amount.toPlainString());
            	history.setDateCreated(dateCreated);
            	history.setDateCompleted(dateCompleted);
            	dao.createOrUpdate(history);
            	
            	return history;
        	}catch(Exception e){
        		e.printStackTrace();
        		return null;
        	}
        	
        	
        }
    }

	public ArrayList<History> createOrUpdate(DatabaseHelper helper){
		
		ArrayList<History> histories = new ArrayList<>();
		
		for(ArrayList<WifiTopupHistoryEntry> entries : data.values()) {
			
			// The DAO is fetched again for each group, and every entry in that group reuses it.
			Dao<History, String> dao = helper.getHistoryDao();
			
			for(WifiTopupHistoryEntry entry : entries){
				histories.add(entry.createOrUpdate(dao));
			}
		}
		
		return histories;
	}
}
