/*
 * Applies an account-details response to local storage. Profile fields go into the first Account
 * and AccountV2 rows, and the points balance is cached. It then rebuilds the Balance table:
 * rewards cards are upserted by name and rows for other names are deleted, and brand-point and
 * raffle-entry rows are set to zero and refilled from the response. Each block catches its own
 * exceptions, so done() runs at the end either way. Errors are turned into codes, and the optional
 * Done callback receives them.
 */
package com.soldevex.loyalty.Listeners;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.AccountResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RefreshAccountListener implements Response.Listener<AccountResponse>, Response.ErrorListener {
    /**
     * Records non-fatal exceptions: a null helper in the constructor and failures in the balance
     * block.
     */
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Codes sent to the Done callback; only ERROR_ON_ACCOUNT_DETAILS is public and reused by
     * LoginListener.
     */
    private static final int ERROR_ON_TIMEOUT = 2;
    private static final int ERROR_UNAUTHORIZED = 3;
    public static final int ERROR_ON_ACCOUNT_DETAILS = 4;

    private final DatabaseHelper databaseHelper;
    /**
     * May be null, as when LoginListener creates this; done() and error() then do nothing.
     */
    private final Done listener;

    public RefreshAccountListener(DatabaseHelper databaseHelper) {
        this(databaseHelper, null);
    }

    /**
     * A null helper is recorded, not rejected, and each later getDao call then throws inside the
     * try blocks of onResponse.
     */
    public RefreshAccountListener(DatabaseHelper databaseHelper, Done onSuccess) {
        this.listener = onSuccess;
        this.databaseHelper = databaseHelper;
        if (databaseHelper == null) {
            crashlytics.recordException(new NullPointerException("Receiving null database helper! This will not be able to refresh the account details.tre"));
        }
    }

    /**
     * Shared by onErrorResponse and onResponse, so successes also use up the classified-error
     * budget. Example: after two successes, only one more error is classified before all errors
     * become ERROR_ON_ACCOUNT_DETAILS.
     */
    private int count = 0;

    private void done() {
        if (listener != null) {
            listener.done();
        }
    }

    private void error(int errorCode) {
        if (listener != null) {
            listener.error(errorCode);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The first three calls are classified; from the fourth call on, any error gives
        // ERROR_ON_ACCOUNT_DETAILS.
        if (count++ < 3) {
            if (error instanceof CliqqVolleyError) {
                CliqqVolleyError cliqqError = (CliqqVolleyError) error;
                String message = cliqqError.getDialogMessage();
                // Only a dialog message containing "not authorized" counts as unauthorized; any
                // other CliqqVolleyError, including a null message, is reported as
                // ERROR_ON_TIMEOUT.
                if (message != null && message.contains("not authorized")) {
                    error(ERROR_UNAUTHORIZED);
                } else {
                    error(ERROR_ON_TIMEOUT);
                }
            } else {
                error(ERROR_ON_ACCOUNT_DETAILS);
            }
        } else {
            error(ERROR_ON_ACCOUNT_DETAILS);
        }
    }

    @Override
    public void onResponse(final AccountResponse response) {
        // Counts toward the same limit as the error path.
        count += 1;

        try {
            // Cached before any database work, so the cached balance updates even if the save
            // below fails.
            CacheManager.put("rewards_balance", BalanceUtils.displaySpecific(response.account.totalPoints));

            Dao accountDao = databaseHelper.getDao(Account.class);
            Dao accountV2Dao = databaseHelper.getDao(AccountV2.class);

            List accountList = accountDao.queryForAll();
            List accountV2List = accountV2Dao.queryForAll();

            Account account = null;
            AccountV2 accountV2 = null;

            // Only the first row of each table is updated, and it is forced to id 1 below.
            if (accountList.size() > 0)
                account = (Account) accountList.get(0);

            if (accountV2List.size() > 0) {
                accountV2 = (AccountV2) accountV2List.get(0);
            }

            if (account == null) {
                account = new Account();
            }
            if (accountV2 == null) {
                accountV2 = new AccountV2();
                // A new AccountV2 starts with an empty mobile number, since this response supplies
                // none.
                accountV2.setMobileNumber("");
            }
            account.setId();
            accountV2.setId();
            account.setFirstName(response.account.firstName);
            accountV2.setFirstName(response.account.firstName);
            account.setMiddleName(response.account.middleName);
            accountV2.setMiddleName(response.account.middleName);
            account.setLastName(response.account.lastName);
            accountV2.setLastName(response.account.lastName);
            // The points total and the email-verified flag are stored only in AccountV2.
            accountV2.setTotalPoints(BalanceUtils.displaySpecific(response.account.totalPoints));
            account.setEmail(response.account.email);
            accountV2.setEmail(response.account.email);
            accountV2.setEmailVerified(response.account.isEmailVerified);
            account.setAddress(response.account.address);
            accountV2.setAddress(response.account.address);
            account.setDateCreated(response.account.dateCreated);
            accountV2.setDateCreated(response.account.dateCreated);

            String gender = response.account.gender;
            if (gender != null) {
                // Compares the value, ignoring case, with the male constant's text; any other
                // non-null value becomes female. Example: "MALE" gives male, "other" gives female.
                // A null gender leaves the stored value unchanged.
                account.setGender(gender.equalsIgnoreCase(Account.GenderType.male.toString()) ? Account.GenderType.male : Account.GenderType.female);
                accountV2.setGender(gender.equalsIgnoreCase(AccountV2.GenderType.male.toString()) ? AccountV2.GenderType.male : AccountV2.GenderType.female);
            }
            account.setBirthday(response.account.birthday);
            accountV2.setBirthday(response.account.birthday);

            // The picture is looked up by the cached mobile number and set only when one exists,
            // so an existing URL is never cleared.
            if (CacheManager.getProfilePicture(CacheManager.getMobileNumber()) != null) {
                account.setImageURL(CacheManager.getProfilePicture(CacheManager.getMobileNumber()));
                accountV2.setImageURL(CacheManager.getProfilePicture(CacheManager.getMobileNumber()));
            }

            accountDao.createOrUpdate(account);
            accountV2Dao.createOrUpdate(accountV2);

            accountDao.updateId(account, 1);
            accountV2Dao.updateId(accountV2, 1);


        } catch (Exception e) {

            // Only printed; the balance block below still runs.
            e.printStackTrace();

        }

        try {
            Dao balances = databaseHelper.getDao(Balance.class);
            Balance b;

            // A null card list skips both the card upsert and the deletion pass, so existing rows
            // stay as they are.
            if (response.account.cards != null) {
                List<String> cardNameList = new ArrayList<>();

                // Each card is a one-entry map; only its first key is read. Example: {"CardA":
                // 150} gives a row named CardA with amount 150.
                for (Map<String, BigDecimal> card : response.account.cards) {
                    String cardName = card.keySet().iterator().next();
                    // The name is passed as a bound query argument, not spliced into the SQL.
                    SelectArg cardNameSelectArg = new SelectArg(cardName);


                    QueryBuilder<Balance, Void> qb = balances.queryBuilder();
                    Where<Balance, Void> where = qb.where();
                    where.eq("name", cardNameSelectArg);
                    PreparedQuery<Balance> prepareCard = qb.prepare();

                    List<Balance> newCardList = balances.query(prepareCard);

                    // Recorded even when the row is new, so the deletion pass keeps it.
                    cardNameList.add(cardName);

                    if (newCardList.size() > 0) {
                        b = newCardList.get(0);
                    } else {
                        b = new Balance();
                        b.setName(cardName);
                    }
                    b.setAmount(card.get(cardName));
                    // The type is forced to rewards_card even when the existing row had another
                    // type.
                    b.setBaseType(Balance.BaseType.rewards_card);
                    balances.createOrUpdate(b);
                }

                // Remove balances whose card is no longer on the account
                try {
                    // Every Balance row, of any base type, whose name is not a current card name
                    // is deleted. Brand-point and raffle rows removed here are recreated below
                    // when they are in the response.
                    List<Balance> recordList = balances.queryForAll();
                    for (Balance mbalance : recordList) {
                        if (cardNameList.contains(mbalance.getName())) {
                            continue;
                        } else
                            balances.delete(mbalance);
                    }
                } catch (Exception e) {
                    crashlytics.recordException(e);
                    e.printStackTrace();
                }
            }


            //rearrange:
            QueryBuilder<Balance, Void> qb = balances.queryBuilder();
            // Sets brand_points and raffle_entry amounts to zero so the additions below start
            // fresh. Names missing from the response stay with zero instead of being deleted.
            Where<Balance, Void> where = qb.where();
            where.or(
                    where.eq("baseType", Balance.BaseType.brand_points),
                    where.eq("baseType", Balance.BaseType.raffle_entry)
            );
            List<Balance> rearrangeList = qb.query();
            for (Balance balance : rearrangeList) {
                balance.setAmount(BigDecimal.ZERO);
                balances.update(balance);
            }


            List<AccountResponse.BrandPoint> brandPoints = response.account.brandPoints;
            if (brandPoints != null) {
                for (AccountResponse.BrandPoint brandPoint : brandPoints) {
                    QueryBuilder<Balance, Void> qb2 = balances.queryBuilder();
                    Where<Balance, Void> where2 = qb2.where();
                    // Matches by both type and name, so a card and a brand with the same name stay
                    // separate rows.
                    where2.and(
                            where2.eq("baseType", Balance.BaseType.brand_points),
                            where2.eq("name", new SelectArg(brandPoint.name))
                    );
                    List<Balance> balanceList = qb2.query();
                    if (balanceList.size() > 0) {
                        b = balanceList.get(0);
                    } else {
                        b = new Balance();
                        b.setName(brandPoint.name);
                        // The image URL is set only on new rows; existing rows keep theirs.
                        b.setImageURL(brandPoint.imageUrl);
                    }
                    // Adds to the zeroed amount, so repeated names add up. Example: entries "X" 3
                    // and "X" 2 give 5.
                    b.setAmount(b.getAmount().add(brandPoint.count));
                    b.setBaseType(Balance.BaseType.brand_points);
                    balances.createOrUpdate(b);
                }
            }


            List<AccountResponse.RaffleEntry> raffleEntries = response.account.raffleEntries;
            if (raffleEntries != null) {
                for (AccountResponse.RaffleEntry raffleEntry : raffleEntries) {
                    QueryBuilder<Balance, Void> qb2 = balances.queryBuilder();
                    Where<Balance, Void> where2 = qb2.where();
                    where2.and(
                            where2.eq("baseType", Balance.BaseType.raffle_entry),
                            where2.eq("name", new SelectArg(raffleEntry.name))
                    );
                    List<Balance> balanceList = qb2.query();
                    if (balanceList.size() > 0) {
                        b = balanceList.get(0);
                    } else {
                        b = new Balance();
                        b.setName(raffleEntry.name);
                        b.setImageURL(raffleEntry.imageUrl);
                    }
                    // Same add-to-zero rule as brand points, for raffle_entry rows.
                    b.setAmount(b.getAmount().add(raffleEntry.count));
                    b.setBaseType(Balance.BaseType.raffle_entry);
                    balances.createOrUpdate(b);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.recordException(e);
        }

        // Called whether or not either block threw, so a callback gets done() even when nothing
        // was saved.
        done();
    }
}
