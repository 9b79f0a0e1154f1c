/*
 * Answers balance and purchase questions from the locally stored Balance and AccountV2 tables.
 * getTotalPoints reads the overall points total from the first AccountV2 row. The canPurchase
 * overloads and getMyBalance build on it or on per-brand Balance rows. Most methods catch their
 * own exceptions and return false, zero, null or an empty list instead of throwing.
 */
package com.soldevex.loyalty.Models.facade;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Rewards {
    /**
     * Cache key names; DEFAULT_REWARDS_CARD holds the name of the last rewards card chosen by
     * getDefaultCard.
     */
    public static final String
            DEFAULT_REWARDS_CARD = "default_rewards_card",
            BALANCE = "rewards_balance",
            LAST_UPDATED = "rewards_last_updated";
    public static final String TAG = "Rewards";
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Decides whether the user can afford an offer. An offer with no required points, or whose
     * points have the promo base type, is always purchasable. Regular reward types are checked
     * against the account's total points. Any other type is checked against the Balance row with
     * that exact name. The comparison uses >=, so with a cost of 100, a balance of 100 passes and
     * 99 fails.
     */
    public static boolean canPurchase(DatabaseHelper helper, Offer mOffer) {
        RequiredPoints requiredPoints = mOffer.getRequiredPoints();
        //no required points means it's free to use the offer
        if (requiredPoints == null) {
            return true;
        } else if (mOffer.getRequiredPoints().getBaseType().equals(Balance.BaseType.promo)) {  // flash promo
            return true;
        }
        String rewardsType = mOffer.getRequiredPoints().getName();
        try {
            Dao<Balance, String> dao = helper.getDao(Balance.class);

            BigDecimal points = Rewards.getTotalPoints(helper);
            
            if (isRegularReward(rewardsType)) {
                return (points.compareTo(mOffer.getRequiredPoints().getCurrentCost()) >= 0);
            } else {
                // Looks up the first Balance row whose name equals the reward type. If none
                // matches, the null result ends in the catch below and the method returns false.
                PreparedQuery<Balance> query = dao.queryBuilder()
                        .where()
                        .eq("name", new SelectArg(rewardsType))
                        .prepare();

                Balance balance = dao.queryForFirst(query);
                BigDecimal pt = balance.getAmount();
                return (pt.compareTo(mOffer.getRequiredPoints().getCurrentCost()) >= 0);
            }
        } catch (IndexOutOfBoundsException ex) {
            Log.i(TAG, "User does not have any balance of the specified type " + rewardsType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks a shop item against the account's total points. A null item or price list means it
     * cannot be purchased.
     */
    public static boolean canPurchase(DatabaseHelper helper, CliqqShopItem mOffer) {

        if(mOffer == null || mOffer.getPriceList() == null) {
            return false;
        }

        // Must run before getPointsCost so the item's points cost is filled in from its price
        // list.
        mOffer.initializeCSCosts();

        BigDecimal requiredPointsCost = mOffer.getPointsCost();
        try {
            BigDecimal points = Rewards.getTotalPoints(helper);
            return points.compareTo(requiredPointsCost) >= 0;
        } catch (IndexOutOfBoundsException ex) {
            Log.i(TAG, "User does not have any balance of the specified type " + mOffer.getDisplayName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Marks a coupon as used and gives it an expiry 15 minutes after now; at 10:00 the expiry
     * becomes 10:15. The status and date are saved with a single update. A failed update is
     * printed and the in-memory offer keeps the new values.
     */
    public static void consumeCoupon(final DatabaseHelper helper, AccountOffer offer) {
        final Calendar cal = Calendar.getInstance();   // Gets the current date and time
        cal.add(Calendar.MINUTE, 15);   //add 15 min
        offer.setDateExpired(cal.getTime());
        try {
            Dao<AccountOffer, String> offerDao = helper.getDao(AccountOffer.class);
            offer.setStatus();
            offerDao.update(offer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns brand-point balances with an amount above zero, so empty brand balances are left
     * out. A query failure gives an empty list, never null.
     */
    public static List<Balance> getBrandPoints(final DatabaseHelper helper) {
        List<Balance> brandPoints;
        try {
            final Dao<Balance, String> balanceDao = helper.getDao(Balance.class);
            final QueryBuilder<Balance, String> qb = balanceDao.queryBuilder();
            final Where<Balance, String> where = qb.where();
            where.and(
                    where.gt("amount",BigDecimal.ZERO),
                    where.eq("baseType", Balance.BaseType.brand_points)
            );
            brandPoints = qb.query();
        } catch (Exception e) {
            e.printStackTrace();
            brandPoints = new ArrayList<>();
        }
        return brandPoints;
    }

    /**
     * Chooses the user's main rewards card, trying three sources in turn. First comes the first
     * balance whose name starts with 9902, which is also remembered in the cache. Next comes the
     * balance named by the cached card number. Last comes the first rewards_card balance. Returns
     * null if nothing is found or the query fails.
     */
    public static Balance getDefaultCard (final DatabaseHelper helper) {
        Balance rewardsCard = null;
        try {
            final Dao<Balance, String> balanceDao = helper.getDao(Balance.class);
            final List<Balance> balances = balanceDao.queryForAll();

            for(Balance b : balances) {
                if(b.getName().startsWith("9902")) {
                    CacheManager.put(DEFAULT_REWARDS_CARD, b.getName());
                    rewardsCard = b;
                    break;
                }
            }
            // When a card name is cached but no row has that name, the method returns a new empty
            // Balance at once. That result is not null, and the rewards_card fallback is not
            // tried.
            if (rewardsCard == null) {
                String cardNum = CacheManager.get(DEFAULT_REWARDS_CARD);
                if (cardNum != null) {
                    List<Balance> sort = balanceDao.queryForEq("name", new SelectArg(cardNum));
                    if (sort.size() > 0) {
                        rewardsCard = sort.get(0);
                    } else {
                        //default
                        return new Balance();
                    }
                }
            }
            if (rewardsCard == null) {
                crashlytics.log("6Rewards User " + CacheManager.getMobileNumber() + " does not have a 9902 virtual rewards card.");
                List<Balance> sort = balanceDao.queryForEq("baseType", Balance.BaseType.rewards_card);
                if (sort.size() > 0) {
                    rewardsCard = sort.get(0);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rewardsCard;
    }

    /**
     * Maps a display type to an amount: "Cliqq Money" is always zero, and "Points" is the account
     * total. Any other string is treated as a brand name, giving zero if no brand balance has that
     * name. The type must be non-null, because a switch on a null String throws.
     */
    public static BigDecimal getMyBalance(DatabaseHelper helper, String type) {
        switch (type) {
            case "Cliqq Money":  // Cliqq Money
                return BigDecimal.ZERO;
            case "Points":  // Points
                return getTotalPoints(helper);
            default:    //brand points
                Balance b = getSpecificBrandPoint(helper, type);
                return ((b != null) ? b.getAmount() : BigDecimal.ZERO);
        }
    }

    /**
     * Returns all raffle-entry balances, or an empty list if the query fails.
     */
    public static List<Balance> getRaffleTickets(DatabaseHelper helper) {
        List<Balance> tickets;
        try {
            final Dao<Balance, String> balanceDao = helper.getDao(Balance.class);
            tickets = balanceDao.queryForEq("baseType", Balance.BaseType.raffle_entry);
        } catch (Exception e) {
            e.printStackTrace();
            tickets = new ArrayList<>();
        }
        return tickets;
    }

    @NonNull
    public static List<Balance> getRewardsCards(DatabaseHelper helper) {
        List<Balance> rewardCards;
        try {
            final Dao<Balance, String> bal = helper.getDao(Balance.class);
            rewardCards = bal.queryForEq("baseType", Balance.BaseType.rewards_card);
        } catch (Exception e) {
            e.printStackTrace();
            rewardCards = new ArrayList<>();
        }
        return rewardCards;
    }

    /**
     * Finds the brand-points balance with exactly this name. It returns null when there is no
     * match or when the query throws, in which case the error is also recorded in Crashlytics.
     */
    public static Balance getSpecificBrandPoint(final DatabaseHelper helper, final String name) {
        try {
            final Dao<Balance, String> balance = helper.getDao(Balance.class);
            final QueryBuilder<Balance, String> qb = balance.queryBuilder();
            final Where<Balance, String> where = qb.where();

            where.and(
                    where.eq("name",new SelectArg(name)),
                    where.eq("baseType", Balance.BaseType.brand_points));

            return balance.queryForFirst(where.prepare());
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.recordException(e);
            return null;
        }
    }

    /**
     * Reads the points total from the first AccountV2 row and converts it to a BigDecimal. It
     * returns zero when there are no rows, the total is null, or loading or conversion throws.
     */
    public static BigDecimal getTotalPoints (final DatabaseHelper helper) {
        BigDecimal pts = BigDecimal.ZERO;
        try {
            final Dao<AccountV2, String> accountDao = helper.getDao(AccountV2.class);
            List<AccountV2> accounts = accountDao.queryForAll();
            if (accounts.size() > 0) {
                AccountV2 account = accounts.get(0);
                if(account.getTotalPoints() != null) return new BigDecimal(account.getTotalPoints());
            }

        } catch (SQLException e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
        return pts;
    }

    /**
     * Lowercases the type and compares it with a fixed list of point names by exact match. For
     * example, "Points" matches, while "Brand Points" and "pts." do not.
     */
    private static boolean isRegularReward(String rewardsType) {
        List<String> reward_types = Arrays.asList("regular item", "reward point", "pt", "pts", "points", "point");
        return reward_types.contains(rewardsType.toLowerCase());
    }
}
