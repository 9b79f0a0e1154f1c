/*
 * Maps a list of parsed lotto entries to stored Lotto rows, one row for each call to
 * LottoEntry.createOrUpdate.
 */
package com.soldevex.loyalty.tools.requests.response.lotto;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lotto.Lotto;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.ArrayList;
import java.util.Date;

public class LottoEntriesResponse extends MessageResponse {
    public ArrayList<LottoEntry> data;

    public class LottoEntry {
        public Date dateCreated;
        public String lottoEntry;
        public String name;

        /**
         * Builds and saves a Lotto from this entry; any failure, including a DAO lookup or write
         * error, is printed and gives null instead of throwing.
         */
        public Lotto createOrUpdate(DatabaseHelper databaseHelper) {
            Lotto lotto;

            try {
                Dao<Lotto, String> lottoDao = databaseHelper.getDao(Lotto.class);

                lotto = new Lotto();

                lotto.setName(name);

                // A null entry string leaves the Lotto's entries unset. Example: "[3, 17, 42]"
                // loses its brackets and splits into "3", " 17", " 42", with the spaces kept.
                if (lottoEntry != null) {
                    //Strip away Brackets of lottoEntries
                    lottoEntry = lottoEntry.replaceAll("\\[", "");
                    lottoEntry = lottoEntry.replaceAll("\\]", "");
                    String[] entries = lottoEntry.split(",");
                    lotto.setLottoEntries(entries);
                }

                lotto.setDateCreated(dateCreated);

                //TODO: Check status properly

                lottoDao.createOrUpdate(lotto);
            } catch (Exception e) {
                e.printStackTrace();
                lotto = null;
            }

            return lotto;
        }
    }
}
