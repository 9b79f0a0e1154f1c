/*
 * Stores the shop authentication token on the single account row and in the cache, and saves a
 * computed expiry time into the helper's config table.
 */
package com.soldevex.loyalty.Models.facade;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.List;

public class CliqqShop {
    public static final String TOKEN_EXPIRY = "cliqq_shop_token_expiry_date";

    /**
     * Reuses the first Account row or creates one, sets the token when it is non-null, and saves
     * it. The row id is then forced to 1 so AccountManager.getInstance, which looks up id 1, finds
     * it. A null token still saves the row, leaving any earlier token unchanged. Errors are
     * printed and swallowed.
     */
    public static void setCliqqShopAuthToken(DatabaseHelper helper, String token) {
        try {
            final Dao<Account, Integer> dao = helper.getDao(Account.class);
            final List<Account> accounts = dao.queryForAll();
            Account account = accounts.size() > 0 ? accounts.get(0) : null;
            if (account == null) account = new Account();
            account.setId();

            if(token != null) {
                account.setCliqqShopToken(token);
                CacheManager.setCliqqShopToken(token);
            }

            dao.createOrUpdate(account);
            dao.updateId(account, 1);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the given number of seconds to the current time and stores the formatted date under the
     * config key action. For example, 3600 seconds gives a time one hour from now.
     */
    public static void setTokenExpirationDate(final DatabaseHelper helper, BigInteger seconds, String action) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, seconds.intValue());
        helper.updateConfig(action, DateUtils.dateToString(cal.getTime()));
    }
}
