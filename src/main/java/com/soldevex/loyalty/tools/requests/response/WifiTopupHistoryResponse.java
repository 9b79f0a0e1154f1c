/*
 * Turns parsed wifi top-up history into stored History rows. The outer createOrUpdate walks every
 * list in the data map and fetches the history DAO once per list. It hands that DAO to each
 * WifiTopupHistoryEntry, which loads or creates the History by its inherited referenceNumber and
 * overwrites it with wifi top-up fields.
 */
package com.soldevex.loyalty.tools.requests.response;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.History.History.BalanceType;
import com.soldevex.loyalty.Models.History.History.HistoryType;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.response.history.HistoryResponseElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class WifiTopupHistoryResponse extends MessageResponse {
	
	private HashMap<String, ArrayList<WifiTopupHistoryEntry>> data;
	
	public class WifiTopupHistoryEntry extends HistoryResponseElement{
		public int points;
		public BigDecimal amount;

        public History createOrUpdate(Dao<History, String> dao) {
            History history;
            
            try {				
            	// Loading first keeps any columns this method does not set.
            	history = dao.queryForId(referenceNumber);
            	if(history == null) {
            		history = new History();
            		history.setId(referenceNumber);
            	}
            	history.setImageURL(String.valueOf(R.drawable.ic_notif_wifi));
                history.setAmountType(BalanceType.wifi);
                history.setType(HistoryType.topup_history);
                // Points go into the amount column. The BigDecimal amount goes into status as
                // plain text, for example "50.00". A null amount throws, so nothing is saved and
                // null is returned.
                history.setAmount(new BigDecimal(points));
                history.setStatus(amount.toPlainString());
                history.setDateCreated(dateCreated);
                history.setDateCompleted(dateCompleted);
                dao.createOrUpdate(history);
			}
			catch(Exception e) {
				e.printStackTrace();
				history = null;
			}
			
	        return history;
        }

	}

	/**
	 * Returns one entry per element in map order, with null for entries whose save failed. data is
	 * read without a null check, so a null map throws NullPointerException.
	 */
	public ArrayList<History> createOrUpdate(DatabaseHelper databaseHelper) {
        ArrayList<History> offers = new ArrayList<History>();
        
        for(ArrayList<WifiTopupHistoryEntry> elements : data.values()) {
            Dao<History, String> dao = databaseHelper.getHistoryDao();
            
            for(WifiTopupHistoryEntry e : elements) {
                History offer = e.createOrUpdate(dao);
                offers.add(offer);
            }
        }
        
        return offers;
    }
	
}
