/*
 * Converts byte counts to megabytes of 1048576 bytes, rounded half-even to two decimal places, and
 * reads the stored WiFi download limit from the Config table, in megabytes or as the raw byte
 * string. getMBDataRemaining joins the two: the limit minus the usage, both in megabytes. Lookup
 * and parse failures are logged and turned into zero instead of being thrown.
 */
package com.soldevex.loyalty.Models.facade;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Account.Config;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;

public class Wifi {
    public static final String TAG = "Wifi";

    public static final boolean API_IS_AVAILABLE = true;

    public static final String BALANCE = "wifi_balance";

    public static final String DOWNLOAD_LIMIT = "downloadLimit";

    public static final String UPLOAD_LIMIT = "uploadLimit";

    public static final String IS_WIFI_SIGNED_IN = "wifi_signed_in";
    public static final String DATA_USAGE = "wifi_data_usage";
    public static final String WIFI_PREFERENCE = "wifi_preference";
    public static final String LAST_UPDATED = "wifi_last_updated";

    public static final BigDecimal CONVERSION_RATE = new BigDecimal(20);

    /**
     * 1048576 is 2^20, so a megabyte here is binary; e.g. 1572864 bytes gives 1.50.
     */
    private static final int mb = 1048576;

    private static final BigDecimal divisor = new BigDecimal(mb);

    public static final String TOTAL_DATA_PURCHASED = "totalDataPurchased";
    public static final String TOTAL_POINTS_USED = "totalPointsUsed";

    /**
     * Takes a decimal string; non-numeric or null input is logged and gives 0 instead of throwing.
     */
    public static BigDecimal bytesToMb(String input) {
        try {
            BigDecimal bytes = new BigDecimal(input);
            return bytes.divide(divisor, 2, BigDecimal.ROUND_HALF_EVEN);
        } catch (Exception e){
            e.printStackTrace();
            return BigDecimal.ZERO;
        }
    }

    /**
     * Missing row, null value or the literal text "null" all give 0; otherwise the stored byte
     * count becomes megabytes, e.g. "104857600" gives 100.00.
     */
    public static BigDecimal getDownloadLimit(DatabaseHelper db) {
        try {
            Dao<Config, String> configDao = db.getDao(Config.class);
            Config config = configDao.queryForId(DOWNLOAD_LIMIT);

            if(config == null){
                return BigDecimal.ZERO;
            }

            String configValue = config.getValue();

            if(configValue == null || configValue.equals("null")){
                return BigDecimal.ZERO;
            }

            return new BigDecimal(configValue).divide(divisor, 2, BigDecimal.ROUND_HALF_EVEN);
        } catch (Exception e){
            e.printStackTrace();
            return BigDecimal.ZERO;
        }
    }

    /**
     * Same lookup as getDownloadLimit, but returns the stored string untouched, with "0" for the
     * same empty cases.
     */
    public static String getDownloadLimitInBytes(DatabaseHelper db) {
        try {
            Dao<Config, String> configDao = db.getDao(Config.class);
            Config config = configDao.queryForId(DOWNLOAD_LIMIT);

            if(config == null){
                return "0";
            }

            String configValue = config.getValue();

            if(configValue == null || configValue.equals("null")){
                return "0";
            }

            return configValue;
        } catch (Exception e){
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Usage is in bytes and the limit in megabytes, both rounded to two places; e.g. limit 100.00
     * and usage 52428800 bytes give 50.00. Usage above the limit gives a negative result.
     */
    public static BigDecimal getMBDataRemaining(DatabaseHelper db, BigDecimal usage) {
        try {
            BigDecimal limit = Wifi.getDownloadLimit(db);

            BigDecimal currentUsage = Wifi.bytesToMb(usage);
            limit = limit.subtract(currentUsage);
            return limit;
        } catch (Exception e){
            e.printStackTrace();
            return BigDecimal.ZERO;
        }
    }

    /**
     * No rounding: the product keeps the input's scale, so 1.50 gives 1572864.00.
     */
    public static BigDecimal mbToBytes(BigDecimal input) {
            return input.multiply(divisor);
    }

    /**
     * Unlike the String overload nothing is caught, so null input throws.
     */
    public static BigDecimal bytesToMb(BigDecimal input) {
        return input.divide(divisor, 2, BigDecimal.ROUND_HALF_EVEN);
    }
}
