/*
 * Stores deal stamp and deal raffle history entries as History rows. The outer createOrUpdate
 * handles every dealStamps element first, then every dealRaffles element. Each element builds a
 * History keyed by its reference number, picks the type and status from transactionType, and
 * upserts it.
 */
package com.soldevex.loyalty.tools.httprequest.response.history;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

public class StampsAndRaffleHistoryResponse extends MessageResponse {
    private StampsAndRaffleHistoryResponseData data;

    public ArrayList<History> createOrUpdate(Dao<History, String> historyDao) throws SQLException {
        ArrayList<History> h = new ArrayList<>();

        // Both lists must be present; a null list throws NullPointerException, and any entries
        // handled before it stay saved.
        for(StampsAndRaffleHistoryReponseElement p : data.dealStamps){
            h.add(p.createOrUpdate(historyDao));
        }

        for(StampsAndRaffleHistoryReponseElement p : data.dealRaffles){
            h.add(p.createOrUpdate(historyDao));
        }

        return h;
    }

    public class StampsAndRaffleHistoryResponseData {
        public ArrayList<StampsAndRaffleHistoryReponseElement> dealStamps;
        public ArrayList<StampsAndRaffleHistoryReponseElement> dealRaffles;
    }

    public class StampsAndRaffleHistoryReponseElement extends HistoryResponseElement {

        public String amount;
        public String pointType;
        public String raffle;
        public String remarks;
        public String transactionType;

        public History createOrUpdate(Dao<History, String> historyDao) throws SQLException {

            History history = new History();
            history.setId(referenceNumber);
            history.setRemarks(remarks);
            // The amount must be decimal text. Null or malformed text throws and stops the outer
            // loop.
            history.setAmount(new BigDecimal(amount));
            // The match ignores case. Stamps take their status from pointType, and raffles take
            // theirs from raffle.
            if(transactionType.equalsIgnoreCase("DEAL_STAMPS")) {
                history.setType(History.HistoryType.deal_stamps);
                history.setStatus(pointType);
            }
            else if(transactionType.equalsIgnoreCase("DEAL_RAFFLES")) {
                history.setType(History.HistoryType.deal_raffles);
                history.setStatus(raffle);
            }
            else {
                // Unknown transaction types are logged and still saved, with no type or status.
                Log.e("SRHistoryResponse", "Why doesn't this have a category? This should handle all point history types.");
            }
            // Every entry gets the loyalty points icon, and dateCompleted is not copied.
            history.setImageURL(String.valueOf(R.drawable.ic_notif_loyaltypoints));
            history.setDateCreated(dateCreated);

            historyDao.createOrUpdate(history);

            return history;
        }
    }
}
