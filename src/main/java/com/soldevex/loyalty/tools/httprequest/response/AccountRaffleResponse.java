/*
 * Holds a Gson-parsed account's raffle entries and stores each entry as a Balance of the
 * raffle_entry base type; handle does nothing and returns false.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

public class AccountRaffleResponse extends com.soldevex.loyalty.tools.httprequest.response.Response {

    public InnerAccount account;

    @Override
    public boolean handle(Context context) {
        return false;
    }

    public class InnerAccount {
        public List<RaffleEntry> raffleEntries;
    }

    public class RaffleEntry {
        public BigDecimal count;
        public String name;
        public String imageUrl;

        /**
         * Zeroes every stored raffle-entry balance, then saves this entry as a raffle-entry
         * Balance; because each call zeroes the rest first, only the latest call's balance keeps a
         * nonzero amount. Returns null on every path, and a SQLException is only printed.
         */
        public Balance createOrUpdate(DatabaseHelper helper)
        {
            try {
                Dao<Balance, String> balanceDao = helper.getDao(Balance.class);
                Balance raffle = new Balance();

                QueryBuilder<Balance, String> qb = balanceDao.queryBuilder();
                Where<Balance, String> where = qb.where();
                where.eq("baseType", Balance.BaseType.raffle_entry);
                List<Balance> oldEntries = qb.query();
                for (Balance oldEntry : oldEntries) {
                    oldEntry.setAmount(BigDecimal.ZERO);
                    balanceDao.update(oldEntry);
                }

                raffle.setName(name);
                raffle.setAmount(count);
                raffle.setImageURL(imageUrl);
                // Setting the base type is what lets the next call's query find and zero this row.
                raffle.setBaseType(Balance.BaseType.raffle_entry);

                balanceDao.createOrUpdate(raffle);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
