/*
 * Wraps one private SharedPreferences file behind static helpers: get and put carry every value,
 * and the named getters and setters only fix the key each feature uses. Dates go in as
 * DateUtils.dateToString text, so timestamp, getTimestamp and since share that UTC form. Values
 * are written with apply, which updates the in-memory copy at once and the file in the background,
 * so a get right after a put sees the new value. Profile pictures are kept one key per profile
 * under a shared prefix, which getAllProfiles scans for.
 */
package com.soldevex.loyalty.tools.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldevex.loyalty.tools.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's key-value cache, kept in SharedPreferences so it outlives the process. Initialize
 * must run first (CliqqApp.onCreate). Every value is a string; a missing key reads as null.
 */
public class CacheManager {

    private static final String PREF_FILE_NAME = "CliqqCache";
    /**
     * Key prefix of profile pictures: the profile name is appended, so profile X is stored under
     * profile_picture_X.
     */
    private static final String PROFILE_PICTURE = "profile_picture_";
    /** Wallet session values, dropped by resetWalletCache on a wallet logout. */
    private static final String[] WALLET_KEYS = {"wallet_access_token", "wallet_refresh_access_token",
            "wallet_ropc_token", "wallet_refresh_ropc_token", "offline_pin_retry_count"};

    /**
     * Null until Initialize, and shared by every method, so any call before Initialize throws.
     */
    private static SharedPreferences preferences;

    public static void Initialize(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = ctx.getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key) {
        return preferences.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void put(String key, String value) {
        // Each put opens its own editor and applies at once.
        if (value == null) preferences.edit().remove(key).apply();
        else preferences.edit().putString(key, value).apply();
    }

    /**
     * Stores the current time under the key; getTimestamp reads it back.
     */
    public static void timestamp(String key) {
        // Same form as dateToString: UTC, to the second.
        put(key, DateUtils.dateToString(new Date()));
    }

    public static Date getTimestamp(String key) {
        // Null when the key is missing or its value doesn't parse.
        return DateUtils.stringToDate(get(key));
    }

    /**
     * The time of the last successful request of a cached list, as sent in its "since" parameter.
     */
    public static String since(String cacheName) {
        // The value is in dateToString's form, which DateUtils.format turns into the ISO form;
        // null until setLastRequestNow has run for this name, and again after reset.
        return get(cacheName);
    }

    public static void setLastRequestNow(String cacheName) {
        timestamp(cacheName);
    }

    /**
     * Clears every value. Callers that keep some (login data, profile pictures) read them first and
     * write them back after.
     */
    public static void reset() {
        // apply is asynchronous, but reads after it already see the empty map, so writing kept
        // values back right after is in order.
        preferences.edit().clear().apply();
    }

    public static void resetWalletCache() {
        // All wallet keys are removed in one editor and one apply, so no read sees only some of
        // them gone.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : WALLET_KEYS) editor.remove(key);
        editor.apply();
    }

    /**
     * The names (mobile numbers) that have a profile picture, or null when there are none.
     */
    public static String[] getAllProfiles() {
        List<String> profiles = new ArrayList<>();
        // getAll returns every stored key, so this scans the whole cache; the prefix test skips
        // the other keys.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(PROFILE_PICTURE)) profiles.add(key.substring(PROFILE_PICTURE.length()));
        }
        // Null, not an empty array, when nothing matches; the order follows the map's key set and
        // is not sorted.
        return profiles.isEmpty() ? null : profiles.toArray(new String[0]);
    }

    public static String getProfilePicture(String profile) {
        return get(PROFILE_PICTURE + profile);
    }

    public static void setProfilePicture(String profile, String picture) {
        // A null picture removes the key, so getAllProfiles no longer lists that profile.
        put(PROFILE_PICTURE + profile, picture);
    }

    public static String getMobileNumber() { return get("mobile_number"); }
    public static void setMobileNumber(String value) { put("mobile_number", value); }

    /**
     * The login token, mobile number and device id are not in WALLET_KEYS, so only reset clears
     * them.
     */
    public static String getAccessToken() { return get("access_token"); }
    public static void setAccessToken(String value) { put("access_token", value); }

    public static String getDeviceId() { return get("device_id"); }
    public static void setDeviceId(String value) { put("device_id", value); }

    /**
     * These wallet tokens are in WALLET_KEYS, so resetWalletCache clears them.
     */
    public static String getWalletAccessToken() { return get("wallet_access_token"); }
    public static void setWalletAccessToken(String value) { put("wallet_access_token", value); }
    public static void setWalletRefreshAccessToken(String value) { put("wallet_refresh_access_token", value); }

    public static String getWalletRopcToken() { return get("wallet_ropc_token"); }
    public static void setWalletRopcToken(String value) { put("wallet_ropc_token", value); }

    public static String getWalletRefreshRopcToken() { return get("wallet_refresh_ropc_token"); }
    public static void setWalletRefreshRopcToken(String value) { put("wallet_refresh_ropc_token", value); }

    /**
     * The shop and KYC tokens are outside WALLET_KEYS and survive resetWalletCache.
     */
    public static String getCliqqShopToken() { return get("cliqq_shop_token"); }
    public static void setCliqqShopToken(String value) { put("cliqq_shop_token", value); }

    public static String getKycAccessToken() { return get("kyc_access_token"); }
    public static void setKycAccessToken(String value) { put("kyc_access_token", value); }
    public static void setCustomerKycStatus(String value) { put("customer_kyc_status", value); }

    /**
     * OpenPoints values, the balance included, are kept as the strings given; any parsing is up to
     * the caller.
     */
    public static String getOpenPointsGid() { return get("openpoints_gid"); }
    public static void setOpenPointsGid(String value) { put("openpoints_gid", value); }

    public static String getOpenPointsBalance() { return get("openpoints_balance"); }
    public static void setOpenPointsBalance(String value) { put("openpoints_balance", value); }

    public static String getQrOpenPoints() { return get("openpoints_qr"); }
    public static void setQrOpenPoints(String value) { put("openpoints_qr", value); }

    public static String getBarcodeOpenPoints() { return get("openpoints_barcode"); }
    public static void setBarcodeOpenPoints(String value) { put("openpoints_barcode", value); }

    /**
     * Stored in dateToString's UTC form; a null date removes the key.
     */
    public static void setPointsToPesoValidityDate(Date value) { put("points_to_peso_validity_date", DateUtils.dateToString(value)); }

    // Home button kill switches, "TRUE" or "FALSE" as the app-version reply sets them
    public static String getCLiQQshopButtonStatus() { return get("cliqqshop_button_status"); }
    /**
     * Each status is null until first set, and again after reset.
     */
    public static void setCLiQQshopButtonStatus(String value) { put("cliqqshop_button_status", value); }

    public static String getPeraPadalaButtonStatus() { return get("pera_padala_button_status"); }
    public static void setPeraPadalaButtonStatus(String value) { put("pera_padala_button_status", value); }

    public static String getPaybillsButtonStatus() { return get("paybills_button_status"); }
    public static void setPaybillsButtonStatus(String value) { put("paybills_button_status", value); }

    public static String getBuyLoadButtonStatus() { return get("buy_load_button_status"); }
    public static void setBuyLoadButtonStatus(String value) { put("buy_load_button_status", value); }

    public static String getAddEMoneyButtonStatus() { return get("add_emoney_button_status"); }
    public static void setAddEMoneyButtonStatus(String value) { put("add_emoney_button_status", value); }

    public static String getRedeemRewardsButtonStatus() { return get("redeem_rewards_button_status"); }
    public static void setRedeemRewardsButtonStatus(String value) { put("redeem_rewards_button_status", value); }
}
