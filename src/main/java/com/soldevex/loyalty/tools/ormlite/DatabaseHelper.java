/*
 * Manages the app's SQLite database through OrmLite. It opens the database with a pregenerated
 * table config, creates every model table on first open, and rebuilds them all when the version
 * changes. Other code gets typed DAOs, reads and writes key/value settings through getConfig and
 * updateConfig, and empties groups of tables through the clear methods. onUpgrade and
 * clearWalletConfig both rely on the Config helpers. Most errors are logged and turned into null
 * or a no-op. onCreate and onUpgrade are the exceptions: they throw, so opening the database
 * fails.
 */
package com.soldevex.loyalty.tools.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.Account.Config;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.DailyDeals.AccountDeals;
import com.soldevex.loyalty.Models.DailyDeals.DailyDeals;
import com.soldevex.loyalty.Models.DailyDeals.RedeemedDeals;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.Models.History.RemittanceTransactions;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.Models.Lists.BillerReceiptRemarks;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.Lists.Field;
import com.soldevex.loyalty.Models.Lists.News;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.Lotto.Lotto;
import com.soldevex.loyalty.Models.Notification;
import com.soldevex.loyalty.Models.RecentBiller;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.R;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Name of the SQLite file that the open helper creates in the app's database directory.
     */
    private static final String DATABASE_NAME = "cliqq.db";

    /**
     * Any rise over the version stored on the device makes the open helper call onUpgrade, which
     * drops and recreates every table. Only one Balance row, one Account row and the
     * wifi_preference setting are carried across.
     */
    private static final int DATABASE_VERSION = 138;

    public DatabaseHelper(Context context) {
        // The null argument selects the default cursor factory. The last argument points OrmLite
        // at the file written by DatabaseConfigUtil, so tables are mapped from that file rather
        // than by reflecting over annotations, and a model change needs that tool rerun.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    /**
     * Empties only the Lotto table. Like every clear method here, a SQL error is logged and
     * swallowed, so callers can't tell whether it worked.
     */
    public void clearAccountLotto() {
        try {
            TableUtils.clearTable(connectionSource, Lotto.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't clear databases", ex);
        }
    }

    /**
     * Empties every table except Account, AccountV2, Field and RecentBiller, whose rows survive.
     * Tables are cleared one at a time with no transaction. If one clear throws, the tables before
     * it are already empty, the tables after it keep their rows, and the error is only logged.
     */
    public void clearAllExceptAccountTable() {
        try {
            TableUtils.clearTable(connectionSource, Balance.class);
            TableUtils.clearTable(connectionSource, History.class);
            TableUtils.clearTable(connectionSource, Contact.class);
            TableUtils.clearTable(connectionSource, Notification.class);
            TableUtils.clearTable(connectionSource, RequiredPoints.class);
            TableUtils.clearTable(connectionSource, Biller.class);
            TableUtils.clearTable(connectionSource, BillerCategory.class);
            TableUtils.clearTable(connectionSource, AccountOffer.class);
            TableUtils.clearTable(connectionSource, News.class);
            TableUtils.clearTable(connectionSource, Offer.class);
            TableUtils.clearTable(connectionSource, Config.class);
            TableUtils.clearTable(connectionSource, DailyDeals.class);
            TableUtils.clearTable(connectionSource, AccountDeals.class);
            TableUtils.clearTable(connectionSource, RedeemedDeals.class);
            TableUtils.clearTable(connectionSource, Lotto.class);
            TableUtils.clearTable(connectionSource, PaymentTransactions.class);
            TableUtils.clearTable(connectionSource, CliqqShopItem.class);
            TableUtils.clearTable(connectionSource, AccountCliqqShopItem.class);
            TableUtils.clearTable(connectionSource, RemittanceTransactions.class);
            TableUtils.clearTable(connectionSource, BillerReceiptRemarks.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't clear databases", ex);
        }
    }

    /**
     * Empties all 24 tables that onCreate makes while leaving their schemas in place. As in
     * clearAllExceptAccountTable, the first failure stops the remaining clears.
     */
    public void clearAllTables() {
        try {
            TableUtils.clearTable(connectionSource, Account.class);
            TableUtils.clearTable(connectionSource, AccountV2.class);
            TableUtils.clearTable(connectionSource, Balance.class);
            TableUtils.clearTable(connectionSource, History.class);
            TableUtils.clearTable(connectionSource, Contact.class);
            TableUtils.clearTable(connectionSource, Notification.class);
            TableUtils.clearTable(connectionSource, RequiredPoints.class);
            TableUtils.clearTable(connectionSource, Biller.class);
            TableUtils.clearTable(connectionSource, BillerCategory.class);
            TableUtils.clearTable(connectionSource, AccountOffer.class);
            TableUtils.clearTable(connectionSource, Field.class);
            TableUtils.clearTable(connectionSource, News.class);
            TableUtils.clearTable(connectionSource, Offer.class);
            TableUtils.clearTable(connectionSource, Config.class);
            TableUtils.clearTable(connectionSource, DailyDeals.class);
            TableUtils.clearTable(connectionSource, AccountDeals.class);
            TableUtils.clearTable(connectionSource, RedeemedDeals.class);
            TableUtils.clearTable(connectionSource, Lotto.class);
            TableUtils.clearTable(connectionSource, PaymentTransactions.class);
            TableUtils.clearTable(connectionSource, CliqqShopItem.class);
            TableUtils.clearTable(connectionSource, AccountCliqqShopItem.class);
            TableUtils.clearTable(connectionSource, RecentBiller.class);
            TableUtils.clearTable(connectionSource, RemittanceTransactions.class);
            TableUtils.clearTable(connectionSource, BillerReceiptRemarks.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't clear databases", ex);
        }
    }

    public void clearBillersCatalogTable() {
        try {
            TableUtils.clearTable(connectionSource, Biller.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't clear databases", ex);
        }
    }

    public void clearBillersCategoryTable() {
        try {
            TableUtils.clearTable(connectionSource, BillerCategory.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't clear databases", ex);
        }
    }
    public void clearBillersReceiptRemarks() {
        try {
            TableUtils.clearTable(connectionSource, BillerReceiptRemarks.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't clear databases", ex);
        }
    }
    public void clearCliqqShopCatalogTable() {
        try {
            TableUtils.clearTable(connectionSource, CliqqShopItem.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't clear databases", ex);
        }
    }

    /**
     * Clears only RedeemedDeals, leaving DailyDeals and AccountDeals intact. clearDailyDealsTables
     * clears all three.
     */
    public void clearDailyDealsRedeemedTable() {
        try {
            TableUtils.clearTable(connectionSource, RedeemedDeals.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't clear databases", ex);
        }
    }

    public void clearDailyDealsTables() {
        try {
            TableUtils.clearTable(connectionSource, DailyDeals.class);
            TableUtils.clearTable(connectionSource, AccountDeals.class);
            TableUtils.clearTable(connectionSource, RedeemedDeals.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't clear databases", ex);
        }
    }

    public void clearOffersCatalogTable() {
        try {
            TableUtils.clearTable(connectionSource, Offer.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't clear databases", ex);
        }
    }

    /**
     * Sets four wallet settings to null and nulls the wallet and refresh tokens on the stored
     * account, keeping its other fields.
     */
    public void clearWalletConfig() {
        try {
            // updateConfig keeps each key's row and stores a null value rather than deleting it,
            // so getConfig later returns null for these keys. updateConfig swallows its own
            // errors, so a failed setting does not stop the account step.
            updateConfig("wallet_credential_token_expiry_date", null);
            updateConfig("wallet_ROPC_token_expiry_date", null);
            updateConfig("wallet_totp_key", null);
            updateConfig("wallet_pin", null);
            Dao<Account, Integer> accountDao = getDao(Account.class);
            List<Account> accounts = accountDao.queryForAll();
            // Only the first account row is touched. If none is stored, a new Account is built, so
            // an account row exists after this call unless a DAO step fails.
            Account account = null;
            if (accounts.size() > 0) {
                account = accounts.get(0);
            }
            if (account == null) {
                account = new Account();
            }
            account.setId();
            account.setWalletToken(null);
            account.setRefreshAccessToken(null);
            // createOrUpdate saves the row under whatever id setId left. updateId then rewrites
            // that row's id to 1, so the account ends up stored under id 1.
            accountDao.createOrUpdate(account);
            accountDao.updateId(account, 1);

        } catch (SQLException e) {
            // SQL errors from the account DAO are printed and reported to Crashlytics but not
            // rethrown. Settings already nulled stay nulled.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Each DAO getter returns OrmLite's DAO for its class, or null when creating it throws, so
     * callers must check for null before use.
     */
    public Dao<AccountCliqqShopItem, String> getAccountCliqqShopDao() {
        try {
            return getDao(AccountCliqqShopItem.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Dao<AccountOffer, String> getAccountOfferDao() {
        try {
            return getDao(AccountOffer.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Dao<CliqqShopItem, String> getCliqqShopItemDao() {
        try {
            return getDao(CliqqShopItem.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up a setting by its key, which is the Config id. It returns null when the key is
     * absent, when the stored value is null, or when the read fails, and callers can't tell these
     * cases apart.
     */
    public String getConfig(String key) {
        try {
            Dao<Config, String> configDao = getDao(Config.class);
            Config config = configDao.queryForId(key);
            if (config != null) {
                return config.getValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Dao<Contact, String> getContactDao() {
        try {
            return getDao(Contact.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Dao<History, String> getHistoryDao() {
        try {
            return getDao(History.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Dao<News, String> getNewsDao() {
        try {
            return getDao(News.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Dao<Notification, String> getNotificationDao() {
        try {
            return getDao(Notification.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Dao<Offer, String> getOfferDao() {
        try {
            return getDao(Offer.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Dao<RecentBiller, String> getRecentBillerDao() {
        try {
            return getDao(RecentBiller.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the other getters, this DAO is keyed by Integer rather than String.
     */
    public Dao<RequiredPoints, Integer> getRequiredPointsDao() {
        try {
            return getDao(RequiredPoints.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on first open and from onUpgrade. It creates one table per model class, covering the
     * same 24 classes that DatabaseConfigUtil lists.
     */
    @Override
    public void onCreate(SQLiteDatabase database,
            ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");

            TableUtils.createTable(connectionSource, Account.class);
            TableUtils.createTable(connectionSource, AccountV2.class);
            TableUtils.createTable(connectionSource, Balance.class);
            TableUtils.createTable(connectionSource, History.class);
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, RequiredPoints.class);
            TableUtils.createTable(connectionSource, Biller.class);
            TableUtils.createTable(connectionSource, BillerCategory.class);
            TableUtils.createTable(connectionSource, AccountOffer.class);
            TableUtils.createTable(connectionSource, Field.class);
            TableUtils.createTable(connectionSource, News.class);
            TableUtils.createTable(connectionSource, Offer.class);
            TableUtils.createTable(connectionSource, Config.class);
            TableUtils.createTable(connectionSource, DailyDeals.class);
            TableUtils.createTable(connectionSource, AccountDeals.class);
            TableUtils.createTable(connectionSource, RedeemedDeals.class);
            TableUtils.createTable(connectionSource, Lotto.class);
            TableUtils.createTable(connectionSource, PaymentTransactions.class);
            TableUtils.createTable(connectionSource, CliqqShopItem.class);
            TableUtils.createTable(connectionSource, AccountCliqqShopItem.class);
            TableUtils.createTable(connectionSource, RecentBiller.class);
            TableUtils.createTable(connectionSource, RemittanceTransactions.class);
            TableUtils.createTable(connectionSource, BillerReceiptRemarks.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(),
                    "Can't createOrUpdate database", ex);
            // Rethrowing makes opening the database fail rather than continue with some tables
            // missing.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Replaces the whole schema instead of migrating it. It saves a few values, drops every table,
     * recreates them through onCreate and writes the saved values back. The same steps run
     * whatever oldVersion and newVersion are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database,
            ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");

            // Values are read before any drop, because their rows are gone once the tables are
            // dropped.
            Dao<Balance, String> balanceDao = getDao(Balance.class);
            Balance balance = null;
            // Only the first row of each table survives the upgrade. Any extra Balance or Account
            // rows are lost. A row that can't be read with the current mapping is not kept.
            try {
                List<Balance> balances = balanceDao.queryForAll();
                if (balances.size() > 0) {
                    balance = balances.get(0);
                }
            } catch (SQLException e) {
                Log.e(DatabaseHelper.class.getName(), "Can't read balance", e);
            }

            Dao<Account, String> accountDao = getDao(Account.class);
            Account account = null;
            try {
                List<Account> accounts = accountDao.queryForAll();
                if (accounts.size() > 0) {
                    account = accounts.get(0);
                }
            } catch (SQLException e) {
                Log.e(DatabaseHelper.class.getName(), "Can't read account", e);
            }

            // This is read before Config is dropped. getConfig returns null when the key is
            // missing or unreadable, and then nothing is restored.
            String wifiPreference = getConfig("wifi_preference");

            // The true flag ignores errors, so a table absent from an older schema does not abort
            // the drop sequence.
            TableUtils.dropTable(connectionSource, Account.class, true);
            TableUtils.dropTable(connectionSource, AccountV2.class, true);
            TableUtils.dropTable(connectionSource, Balance.class, true);
            TableUtils.dropTable(connectionSource, History.class, true);
            TableUtils.dropTable(connectionSource, Contact.class, true);
            TableUtils.dropTable(connectionSource, Notification.class, true);
            TableUtils.dropTable(connectionSource, RequiredPoints.class, true);
            TableUtils.dropTable(connectionSource, Biller.class, true);
            TableUtils.dropTable(connectionSource, BillerCategory.class, true);
            TableUtils.dropTable(connectionSource, AccountOffer.class, true);
            TableUtils.dropTable(connectionSource, Field.class, true);
            TableUtils.dropTable(connectionSource, News.class, true);
            TableUtils.dropTable(connectionSource, Offer.class, true);
            TableUtils.dropTable(connectionSource, Config.class, true);
            TableUtils.dropTable(connectionSource, DailyDeals.class, true);
            TableUtils.dropTable(connectionSource, AccountDeals.class, true);
            TableUtils.dropTable(connectionSource, RedeemedDeals.class, true);
            TableUtils.dropTable(connectionSource, Lotto.class, true);
            TableUtils.dropTable(connectionSource, PaymentTransactions.class, true);
            TableUtils.dropTable(connectionSource, CliqqShopItem.class, true);
            TableUtils.dropTable(connectionSource, AccountCliqqShopItem.class, true);
            TableUtils.dropTable(connectionSource, RecentBiller.class, true);
            TableUtils.dropTable(connectionSource, RemittanceTransactions.class, true);
            TableUtils.dropTable(connectionSource, BillerReceiptRemarks.class, true);
            // Rebuilds every table empty with the current mappings. onCreate throws
            // RuntimeException itself, which this catch does not intercept.
            onCreate(database, connectionSource);

            // The DAOs fetched before the drop are reused here. createOrUpdate inserts each saved
            // row into its new empty table.
            if (balance != null) {
                balanceDao.createOrUpdate(balance);
            }
            if (account != null) {
                accountDao.createOrUpdate(account);
            }

            if (wifiPreference != null) {
                // Only wifi_preference is carried over. Every other setting, including the wallet
                // ones, starts empty after an upgrade.
                updateConfig("wifi_preference", wifiPreference);
            }
        } catch (SQLException e) {
            // Drop or restore failures are logged and rethrown, so the database open that
            // triggered the upgrade fails.
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upserts a setting. It loads the row by key, creates one with that key when absent, sets the
     * value (null is allowed) and saves it. It returns the saved Config, or null if any step
     * throws, and that error is only printed. For example, updateConfig("wallet_pin", null) on a
     * missing key inserts a new row with a null value.
     */
    public Config updateConfig(String key, String value) {
        try {
            Dao<Config, String> configDao = getDao(Config.class);
            Config config = configDao.queryForId(key);
            if (config == null) {
                config = new Config();
                config.setKey(key);
            }
            config.setValue(value);
            configDao.createOrUpdate(config);
            return config;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
