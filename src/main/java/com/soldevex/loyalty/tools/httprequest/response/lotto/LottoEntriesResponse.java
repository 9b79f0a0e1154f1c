package com.soldevex.loyalty.tools.httprequest.response.lotto;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lotto.Lotto;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * List of lotto entries returned by the server.
 */
public class LottoEntriesResponse extends MessageResponse {
    public ArrayList<LottoEntry> data;

    /**
     * Inner, non-static class, so an instance needs an enclosing response.
     */
    public class LottoEntry {
        public String name;
        public String lottoEntry;
        public Date dateCreated;

        /**
         * Creates or updates a Lotto and returns it based on a LottoEntry object. If unable to get the Lotto data access object or unable to create it, returns null
         *
         * @param helper Helper object with a DAO that will be used to persist Lottos
         * @return Instance of the Lotto that was created. Returns null if an exception occured trying to update or create
         */
        public Lotto createOrUpdate(DatabaseHelper helper) {
            // Any failure, including a DAO that cannot be obtained, ends in null rather than an
            // exception.
            try {
                Dao<Lotto, Integer> dao = helper.getDao(Lotto.class);
                Lotto lotto = new Lotto();
                lotto.setName(name);
                // Parse lotto entries
                if (lottoEntry != null) {
                    // This strips the brackets, e.g. "[1,2,3]" becomes "1,2,3" and then
                    // {"1","2","3"}. Spaces after commas are kept in the items.
                    lottoEntry = lottoEntry.replaceAll("\\[", "");
                    lottoEntry = lottoEntry.replaceAll("\\]", "");
                    // With a null lottoEntry the entries are left unset.
                    lotto.setLottoEntries(lottoEntry.split(","));
                }
                lotto.setDateCreated(dateCreated);
                // Saved before it is returned, so callers get the stored row.
                dao.createOrUpdate(lotto);
                return lotto;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
