/*
 * Reports app error events to analytics through a shared NetcoreUtils tracker, but only after a
 * CleverTap default instance is found for the context. The general handler builds one property map
 * per call. The map holds the error message, three network flags defaulted to "N", a
 * profile-completeness flag read from the stored account, and a timestamp. It then picks a branch
 * by event name and a sub-case by the option string, flips the matching flag to "Y", adds that
 * event's own fields and tracks the map. The login handler follows the same pattern with its own
 * set of login flags. The string constants serve both as event names and as property keys, and the
 * flag keys double as the option values that callers pass in.
 */
package com.soldevex.loyalty.service;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.Date;
import java.util.HashMap;

/**
 * Has only static members, so callers use it without an instance. Each handler call sends at most
 * one event: none when the event name matches no branch or the CleverTap instance is null.
 */
public class ClevertapErrorHandlerService {

    /**
     * One tracker instance is shared by every call of both handlers. The field is public and not
     * final, so reassigning it redirects all later events.
     */
    public static NetcoreUtils nc = new NetcoreUtils();

    /*
        Clevertap ALL Error Events
     */
    /* App Login Error Events */
    public static final String SERVER_TIMEOUT = "server_timeout";
    /**
     * Login flag keys. The login handler sends each one as "N" and turns exactly one of them to
     * "Y" when the caller's responseType equals that key's string value.
     */
    public static final String ACCESS_TOKEN_VALID = "access_token_valid";
    public static final String USER_FOUND = "user_found";
    public static final String ACCESS_TOKEN_GENERATED = "access_token_generated";
    public static final String SERVER_RESPONSE = "server_response";
    /**
     * Login event names. The login handler compares literal strings equal to the FB and Gmail
     * values, so changing these two constants alone does not change which names that handler
     * accepts.
     */
    public static final String APP_LOGIN_FB_E = "App_Login_FB_E";
    public static final String APP_LOGIN_GMAIL_E = "App_Login_Gmail_E";
    public static final String APP_LOGIN_VERIFICATION_E = "Verification_Code_Error";
    public static final String APP_LOGIN_E = "Login_Success_Error";

    /* eWallet Load Error Events */
    public static final String CONNECTION_TIMEOUT_ERROR = "connection_timeout";
    /**
     * Serves as a property key and also as an option value matched by the switch statements. For
     * example, option "down_server" makes the map carry "down_server"="Y" instead of the default
     * "N".
     */
    public static final String DOWN_SERVER_ERROR = "down_server";
    /**
     * Like the down-server key, used both as a switch label for option and as a "Y"/"N" property
     * key.
     */
    public static final String INTERNET_CONNECTION_ERROR = "internet_connection";
    /**
     * Profile-completeness key. It is always computed, but most branches remove it before
     * tracking; only the eWallet sign-in and transaction-select events send it.
     */
    public static final String PROFILE_INFO = "profile_complete";
    /**
     * Event name for eWallet load failures. This branch is the only one that parses amount into a
     * float.
     */
    public static final String APP_EWALLET_LOAD_E = "Load_eWallet_Error_final";

    /* eWallet Sign In Error Event */
    public static final String APP_EWALLET_SIGN_E = "eWallet_Sign_In_Error";

    /* App Transactions Select Event */
    public static final String APP_TRANS_SELECT_E = "App_Transactions_Select_E";

    /* WiFiKiosk Login Event */
    public static final String CONNECTION_AVAILABILITY = "connection_availability";
    /**
     * The WiFi login branch is the only one that accepts the connection-availability option.
     */
    public static final String APP_WIFI_LOGIN_E = "Wifi_Login_Error";

    /* PWA Redirect Event */
    public static final String APP_PWA_REDIRECT_E_FAILED_PATH = "App_PWARedirect_E_FailedPath";

    /* App Loyalty Add Card Event */
    public static final String APP_LOYALTY_ADD_CARD_E = "App_Loyalty_AddCard_E";

    /* eWallet PBR Error Event */
    public static final String FAILURE_SETTING_UP_WALLET_PIN = "failure_setting_up_wallet_pin";
    /**
     * PIN flags used only by the barcode-request branch. They are both option values and property
     * keys, and unlike the network flags they are not defaulted at the top of the method.
     */
    public static final String INCORRECT_PIN_INPUT = "incorrect_pin_input";
    /**
     * Event name for the barcode-request error; its branch adds the two PIN flags to the map.
     */
    public static final String APP_EWALLET_PBR_E = "WalletPay_Barcode_Request_Error";

    /* Promo Load To Event */
    public static final String APP_PROMO_LOADTO_E = "App_Promo_LoadTo_E";

    /* Promo Convert Events */
    public static final String APP_PROMO_CONVERT_P2P_E = "Promo_ConvertP2P_Error";
    /**
     * The three convert names only select the convert branch. The event actually sent is chosen
     * from the text of pointsBalance, not from the eventName passed in.
     */
    public static final String APP_PROMO_CONVERT_STAMPS2P_E = "Promo_ConvertStamps2P_Error";
    /**
     * The value here reads stamps-to-wallet although the constant name says wallet-to-points. The
     * code uses it for pointsBalance text that mentions neither points nor stamps.
     */
    public static final String APP_PROMO_CONVERT_WALLET2P_E = "Promo_ConvertStamps2Wallet_Error";

    /* Rewards Send Points Event */
    public static final String APP_LOYALTY_RC_GIFT_E = "Loyalty_RC_Gift_Error";
    /**
     * The send-points branch stores sender and receiver under account-status keys instead of
     * sender/receiver keys.
     */
    public static final String APP_REWARDS_SENDPOINTS_E = "Send_Points_Error";

    /* WiFiKiosk Add Mb Event */
    public static final String APP_WIFI_ADDMB_E = "Wifi_Add_mb_Error";

    /**
     * Most parameters are optional fields used by only one or two event branches and ignored by
     * the rest. context must be non-null, because it is dereferenced before any branch runs.
     * Callers pass option as one of the flag-key strings; any other non-null value falls to a
     * branch's default case, and null takes the else path. Both of those paths usually behave
     * alike, except in the barcode-request branch.
     */
    public static void clevertapEventErrorHandler (String eventName,
                                                   String errorMessage,
                                                   String option,
                                                   String cardNumber,
                                                   String entry,
                                                   String pointsBalance,
                                                   String amount,
                                                   String productName,
                                                   String category,
                                                   String sender,
                                                   String receiver,
                                                   Context context) {
        // Filled below with the formatted current time. Only the promo load-to and convert
        // branches put it into the map, under "datetime".
        String dateLoadMBTransactions = null;
        // CleverTap returns null from this call when it cannot set up a default instance. Every
        // branch checks for null and then skips tracking entirely.
        CleverTapAPI cleverTapAPI = CleverTapAPI.getDefaultInstance(context.getApplicationContext());
        // Setup event properties
        HashMap<String, Object> prop = new HashMap<>();
        // event properties
        prop.put("error", errorMessage);
        // All three network flags start at "N", so every event carries them. At most one of them
        // is then replaced by "Y" according to option.
        prop.put(INTERNET_CONNECTION_ERROR, "N");
        prop.put(DOWN_SERVER_ERROR, "N");
        prop.put(CONNECTION_TIMEOUT_ERROR, "N");

        /* Date/Time Formatting */
        Date currentDateTime = new Date();
        // The time is formatted before the event name is checked, so it is computed even for
        // branches that never read it.
        String valueLoadMBTransactions = DateUtils.smtDateTimeFormat(currentDateTime);
        dateLoadMBTransactions = valueLoadMBTransactions;

        // getHelper and releaseHelper are paired to keep ORMLite's helper usage count balanced.
        // The account is looked up between the two calls and then read after the release.
        DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        // A null account is handled below by sending "N" for profile completeness.
        Account account = AccountManager.getInstance(db);
        OpenHelperManager.releaseHelper();
        // check if user has complete profile. Y or N
        if(account != null && account.hasCompleteProfile()){
            prop.put(PROFILE_INFO, "Y");
        }else {
            prop.put(PROFILE_INFO, "N");
        }

        /* Load eWallet Error Event */
        if(APP_EWALLET_LOAD_E.equals(eventName)){
            // amount must be a numeric string for this event. A null or non-numeric value throws
            // from Float.parseFloat before anything is tracked. It is stored as a Float here,
            // while other branches store amount as the raw string.
            prop.put("amount", Float.parseFloat(amount));
            // Each branch repeats this null check, so an unavailable CleverTap instance silently
            // drops the event. The amount parse above still runs first.
            if(cleverTapAPI != null){
                if(option != null){
                    // A switch on a String calls option.hashCode(), so the null check just above
                    // is required to avoid a NullPointerException.
                    switch (option){
                        case DOWN_SERVER_ERROR:
                            // Removing the profile flag here leaves the load event with the error
                            // message, three network flags and amount, for example {error,
                            // internet_connection="Y", down_server="N", connection_timeout="N",
                            // amount=150.0}.
                            prop.remove(PROFILE_INFO);
                            prop.remove(DOWN_SERVER_ERROR);
                            prop.put(DOWN_SERVER_ERROR, "Y");
                            nc.trackEvent(APP_EWALLET_LOAD_E, prop);
                            break;
                        case INTERNET_CONNECTION_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(INTERNET_CONNECTION_ERROR);
                            prop.put(INTERNET_CONNECTION_ERROR, "Y");
                            nc.trackEvent(APP_EWALLET_LOAD_E, prop);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(CONNECTION_TIMEOUT_ERROR);
                            prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                            nc.trackEvent(APP_EWALLET_LOAD_E, prop);
                            break;
                        // The default case handles any unrecognised option the same way as a null
                        // option: all three network flags stay "N".
                        default:
                            prop.remove(PROFILE_INFO);
                            nc.trackEvent(APP_EWALLET_LOAD_E, prop);
                            break;
                    }
                }else {
                    prop.remove(PROFILE_INFO);
                    nc.trackEvent(APP_EWALLET_LOAD_E, prop);
                }
            }
            /* Sign In eWallet Error Event */
        }else if(APP_EWALLET_SIGN_E.equals(eventName)){
            // Unlike the load branch, sign-in keeps the profile-completeness flag, so its events
            // carry profile_complete as well.
            if(cleverTapAPI != null){
                if(option != null){
                    switch (option){
                        case DOWN_SERVER_ERROR:
                            prop.remove(DOWN_SERVER_ERROR);
                            prop.put(DOWN_SERVER_ERROR, "Y");
                            nc.trackEvent(APP_EWALLET_SIGN_E, prop);
                            break;
                        case INTERNET_CONNECTION_ERROR:
                            prop.remove(INTERNET_CONNECTION_ERROR);
                            prop.put(INTERNET_CONNECTION_ERROR, "Y");
                            nc.trackEvent(APP_EWALLET_SIGN_E, prop);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            prop.remove(CONNECTION_TIMEOUT_ERROR);
                            prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                            nc.trackEvent(APP_EWALLET_SIGN_E, prop);
                            break;
                        default:
                            // An unknown option sends the base map unchanged: error, the three "N"
                            // flags and profile_complete.
                            nc.trackEvent(APP_EWALLET_SIGN_E, prop);
                            break;
                    }
                }else {
                    nc.trackEvent(APP_EWALLET_SIGN_E, prop);
                }
            }
            /* App Transaction Select Error Event */
        }else if("App_Transactions_Select_E".equals(eventName)){
            if(cleverTapAPI != null){
                if(option != null){
                    switch (option){
                        case DOWN_SERVER_ERROR:
                            prop.remove(DOWN_SERVER_ERROR);
                            prop.put(DOWN_SERVER_ERROR, "Y");
                            nc.trackEvent(APP_TRANS_SELECT_E, prop);
                            break;
                        case INTERNET_CONNECTION_ERROR:
                            prop.remove(INTERNET_CONNECTION_ERROR);
                            prop.put(INTERNET_CONNECTION_ERROR, "Y");
                            nc.trackEvent(APP_TRANS_SELECT_E, prop);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            prop.remove(CONNECTION_TIMEOUT_ERROR);
                            prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                            nc.trackEvent(APP_TRANS_SELECT_E, prop);
                            break;
                        default:
                            nc.trackEvent(APP_TRANS_SELECT_E, prop);
                            break;
                    }
                }else {
                    nc.trackEvent(APP_TRANS_SELECT_E, prop);
                }
            }
            /* App PWA Redirect Error Event */
        }else if("App_PWARedirect_E_FailedPath".equals(eventName)){
            // The literal equals the PWA redirect constant. Every path in this branch fixes
            // "browser_configuration" to "chrome" regardless of caller input.
            if(cleverTapAPI != null){
                if(option != null){
                    switch (option){
                        case DOWN_SERVER_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(DOWN_SERVER_ERROR);
                            prop.put(DOWN_SERVER_ERROR, "Y");
                            // The browser value is a constant string, not detected from the
                            // device.
                            prop.put("browser_configuration", "chrome");
                            nc.trackEvent(APP_PWA_REDIRECT_E_FAILED_PATH, prop);
                            break;
                        case INTERNET_CONNECTION_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(INTERNET_CONNECTION_ERROR);
                            prop.put(INTERNET_CONNECTION_ERROR, "Y");
                            prop.put("browser_configuration", "chrome");
                            nc.trackEvent(APP_PWA_REDIRECT_E_FAILED_PATH, prop);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(CONNECTION_TIMEOUT_ERROR);
                            prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                            prop.put("browser_configuration", "chrome");
                            nc.trackEvent(APP_PWA_REDIRECT_E_FAILED_PATH, prop);
                            break;
                        default:
                            prop.remove(PROFILE_INFO);
                            prop.put("browser_configuration", "chrome");
                            nc.trackEvent(APP_PWA_REDIRECT_E_FAILED_PATH, prop);
                            break;
                    }
                }else {
                    prop.remove(PROFILE_INFO);
                    prop.put("browser_configuration", "chrome");
                    nc.trackEvent(APP_PWA_REDIRECT_E_FAILED_PATH, prop);
                }
            }
            /* App Loyalty Add Card Error Event */
        }else if("App_Loyalty_AddCard_E".equals(eventName)){
            // The literal equals the add-card constant. Every path attaches cardNumber as given,
            // including null.
            if(cleverTapAPI != null){
                if(option != null){
                    switch (option){
                        case DOWN_SERVER_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(DOWN_SERVER_ERROR);
                            prop.put(DOWN_SERVER_ERROR, "Y");
                            // cardNumber goes into the map unchanged, so any masking has to happen
                            // before this call.
                            prop.put("card_number", cardNumber);
                            nc.trackEvent(APP_LOYALTY_ADD_CARD_E, prop);
                            break;
                        case INTERNET_CONNECTION_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(INTERNET_CONNECTION_ERROR);
                            prop.put(INTERNET_CONNECTION_ERROR, "Y");
                            prop.put("card_number", cardNumber);
                            nc.trackEvent(APP_LOYALTY_ADD_CARD_E, prop);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(CONNECTION_TIMEOUT_ERROR);
                            prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                            prop.put("card_number", cardNumber);
                            nc.trackEvent(APP_LOYALTY_ADD_CARD_E, prop);
                            break;
                        default:
                            prop.remove(PROFILE_INFO);
                            prop.put("card_number", cardNumber);
                            nc.trackEvent(APP_LOYALTY_ADD_CARD_E, prop);
                            break;
                    }
                }else {
                    prop.remove(PROFILE_INFO);
                    prop.put("card_number", cardNumber);
                    nc.trackEvent(APP_LOYALTY_ADD_CARD_E, prop);
                }
            }
            /* WiFiKiosk Login Error Event */
        }else if(APP_WIFI_LOGIN_E.equals(eventName)){
            // The only branch that handles the connection-availability option, besides the three
            // network options.
            if(cleverTapAPI != null){
                if(option != null){
                    switch (option){
                        case DOWN_SERVER_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(DOWN_SERVER_ERROR);
                            prop.put(DOWN_SERVER_ERROR, "Y");
                            nc.trackEvent(APP_WIFI_LOGIN_E, prop);
                            break;
                        case INTERNET_CONNECTION_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(INTERNET_CONNECTION_ERROR);
                            prop.put(INTERNET_CONNECTION_ERROR, "Y");
                            nc.trackEvent(APP_WIFI_LOGIN_E, prop);
                            break;
                        // Connection availability has no "N" default, so the key appears only on
                        // this path. When it does, the three network flags all stay "N".
                        case CONNECTION_AVAILABILITY:
                            prop.remove(PROFILE_INFO);
                            prop.put(CONNECTION_AVAILABILITY, "Y");
                            nc.trackEvent(APP_WIFI_LOGIN_E, prop);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(CONNECTION_TIMEOUT_ERROR);
                            prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                            nc.trackEvent(APP_WIFI_LOGIN_E, prop);
                            break;
                        default:
                            prop.remove(PROFILE_INFO);
                            nc.trackEvent(APP_WIFI_LOGIN_E, prop);
                            break;
                    }
                }else {
                    prop.remove(PROFILE_INFO);
                    nc.trackEvent(APP_WIFI_LOGIN_E, prop);
                }
            }
            /* eWallet Pay Barcode Request Error Event */
        }else if(APP_EWALLET_PBR_E.equals(eventName)){
            // The barcode-request branch adds two PIN flags. Which one is "Y" depends on the
            // option, and the network options set both PIN flags to "N".
            if(cleverTapAPI != null){
                if(option != null){
                    switch (option){
                        case DOWN_SERVER_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(DOWN_SERVER_ERROR);
                            prop.put(DOWN_SERVER_ERROR, "Y");
                            prop.put(INCORRECT_PIN_INPUT, "N");
                            prop.put(FAILURE_SETTING_UP_WALLET_PIN, "N");
                            nc.trackEvent(APP_EWALLET_PBR_E, prop);
                            break;
                        case INTERNET_CONNECTION_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(INTERNET_CONNECTION_ERROR);
                            prop.put(INTERNET_CONNECTION_ERROR, "Y");
                            prop.put(INCORRECT_PIN_INPUT, "N");
                            prop.put(FAILURE_SETTING_UP_WALLET_PIN, "N");
                            nc.trackEvent(APP_EWALLET_PBR_E, prop);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(CONNECTION_TIMEOUT_ERROR);
                            prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                            prop.put(INCORRECT_PIN_INPUT, "N");
                            prop.put(FAILURE_SETTING_UP_WALLET_PIN, "N");
                            nc.trackEvent(APP_EWALLET_PBR_E, prop);
                            break;
                        // An incorrect PIN sends incorrect_pin_input="Y" and
                        // failure_setting_up_wallet_pin="N", with all network flags "N".
                        case INCORRECT_PIN_INPUT:
                            prop.remove(PROFILE_INFO);
                            prop.put(INCORRECT_PIN_INPUT, "Y");
                            prop.put(FAILURE_SETTING_UP_WALLET_PIN, "N");
                            nc.trackEvent(APP_EWALLET_PBR_E, prop);
                            break;
                        // This case sets only the setup-failure flag. The incorrect-PIN key is
                        // never added, so the event lacks it rather than carrying "N".
                        case FAILURE_SETTING_UP_WALLET_PIN:
                            prop.remove(PROFILE_INFO);
                            prop.put(FAILURE_SETTING_UP_WALLET_PIN, "Y");
                            nc.trackEvent(APP_EWALLET_PBR_E, prop);
                            break;
                        // An unrecognised option is reported as a PIN setup failure ("Y"), not as
                        // a plain error with every flag "N".
                        default:
                            prop.remove(PROFILE_INFO);
                            prop.put(INCORRECT_PIN_INPUT, "N");
                            prop.put(FAILURE_SETTING_UP_WALLET_PIN, "Y");
                            nc.trackEvent(APP_EWALLET_PBR_E, prop);
                            break;
                    }
                }else {
                    // A null option is treated like the default case: setup failure "Y", incorrect
                    // PIN "N".
                    prop.remove(PROFILE_INFO);
                    prop.put(INCORRECT_PIN_INPUT, "N");
                    prop.put(FAILURE_SETTING_UP_WALLET_PIN, "Y");
                    nc.trackEvent(APP_EWALLET_PBR_E, prop);
                }
            }
            /* Promo Load To Error Event */
        }else if(APP_PROMO_LOADTO_E.equals(eventName)){
            // Promo load-to attaches the timestamp computed earlier and the caller's entry string
            // on every path.
            if(cleverTapAPI != null){
                if(option != null){
                    switch (option){
                        case DOWN_SERVER_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(DOWN_SERVER_ERROR);
                            prop.put(DOWN_SERVER_ERROR, "Y");
                            // The timestamp is the time this handler ran, not the time of the
                            // failed request.
                            prop.put("datetime", dateLoadMBTransactions);
                            prop.put("entry", entry);
                            nc.trackEvent(APP_PROMO_LOADTO_E, prop);
                            break;
                        case INTERNET_CONNECTION_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(INTERNET_CONNECTION_ERROR);
                            prop.put(INTERNET_CONNECTION_ERROR, "Y");
                            prop.put("datetime", dateLoadMBTransactions);
                            prop.put("entry", entry);
                            nc.trackEvent(APP_PROMO_LOADTO_E, prop);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(CONNECTION_TIMEOUT_ERROR);
                            prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                            prop.put("datetime", dateLoadMBTransactions);
                            prop.put("entry", entry);
                            nc.trackEvent(APP_PROMO_LOADTO_E, prop);
                            break;
                        default:
                            prop.remove(PROFILE_INFO);
                            prop.put("datetime", dateLoadMBTransactions);
                            prop.put("entry", entry);
                            nc.trackEvent(APP_PROMO_LOADTO_E, prop);
                            break;
                    }
                }else {
                    prop.remove(PROFILE_INFO);
                    prop.put("datetime", dateLoadMBTransactions);
                    prop.put("entry", entry);
                    nc.trackEvent(APP_PROMO_LOADTO_E, prop);
                }
            }
            /* Promo Convert Error Events (stamps, points, wallet) */
        }else if(APP_PROMO_CONVERT_STAMPS2P_E.equals(eventName) ||
                 APP_PROMO_CONVERT_P2P_E.equals(eventName) ||
                 APP_PROMO_CONVERT_WALLET2P_E.equals(eventName)){
            // Every path here writes total_amount and then branches on pointsBalance text.
            // pointsBalance must be non-null, or contains() throws before any event is sent.
            if(cleverTapAPI != null){
                 if(option != null){
                     switch (option){
                         case DOWN_SERVER_ERROR:
                             prop.remove(PROFILE_INFO);
                             prop.remove(DOWN_SERVER_ERROR);
                             prop.put(DOWN_SERVER_ERROR, "Y");
                             prop.put("datetime", dateLoadMBTransactions);
                             // amount is stored as the raw string here, unlike the float stored by
                             // the eWallet load branch.
                             prop.put("total_amount", amount);
                             // The match is case-sensitive and checks "points" first. "120 points"
                             // sends the points-to-points event with total_points. "5 stamps"
                             // sends the stamps event with total_stamps. "250.00" sends the wallet
                             // event, still under the total_stamps key. Text containing both words
                             // counts as points.
                             if(pointsBalance.contains("points")){
                                 prop.put("total_points", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_P2P_E, prop);
                             }else if(pointsBalance.contains("stamps")){
                                 prop.put("total_stamps", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_STAMPS2P_E, prop);
                             }else {
                                 // Wallet conversions reuse the total_stamps key for the balance,
                                 // so downstream reports see wallet balances under that name.
                                 prop.put("total_stamps", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_WALLET2P_E, prop);
                             }
                             break;
                         case INTERNET_CONNECTION_ERROR:
                             prop.remove(PROFILE_INFO);
                             prop.remove(INTERNET_CONNECTION_ERROR);
                             prop.put(INTERNET_CONNECTION_ERROR, "Y");
                             prop.put("datetime", dateLoadMBTransactions);
                             prop.put("total_amount", amount);
                             if(pointsBalance.contains("points")){
                                 prop.put("total_points", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_P2P_E, prop);
                             }else if(pointsBalance.contains("stamps")){
                                 prop.put("total_stamps", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_STAMPS2P_E, prop);
                             }else {
                                 prop.put("total_stamps", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_WALLET2P_E, prop);
                             }
                             break;
                         case CONNECTION_TIMEOUT_ERROR:
                             prop.remove(PROFILE_INFO);
                             prop.remove(CONNECTION_TIMEOUT_ERROR);
                             prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                             prop.put("datetime", dateLoadMBTransactions);
                             prop.put("total_amount", amount);
                             if(pointsBalance.contains("points")){
                                 prop.put("total_points", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_P2P_E, prop);
                             }else if(pointsBalance.contains("stamps")){
                                 prop.put("total_stamps", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_STAMPS2P_E, prop);
                             }else {
                                 prop.put("total_stamps", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_WALLET2P_E, prop);
                             }
                             break;
                         // The default case repeats the same points/stamps/wallet selection with
                         // all three network flags left at "N".
                         default:
                             prop.remove(PROFILE_INFO);
                             prop.put("datetime", dateLoadMBTransactions);
                             prop.put("total_amount", amount);
                             if(pointsBalance.contains("points")){
                                 prop.put("total_points", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_P2P_E, prop);
                             }else if(pointsBalance.contains("stamps")){
                                 prop.put("total_stamps", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_STAMPS2P_E, prop);
                             }else {
                                 prop.put("total_stamps", pointsBalance);
                                 nc.trackEvent(APP_PROMO_CONVERT_WALLET2P_E, prop);
                             }
                             break;
                     }
                 }else {
                     // A null option gives the same result as the default case: the event name is
                     // still chosen from pointsBalance.
                     prop.remove(PROFILE_INFO);
                     prop.put("datetime", dateLoadMBTransactions);
                     prop.put("total_amount", amount);
                     if(pointsBalance.contains("points")){
                         prop.put("total_points", pointsBalance);
                         nc.trackEvent(APP_PROMO_CONVERT_P2P_E, prop);
                     }else if(pointsBalance.contains("stamps")){
                         prop.put("total_stamps", pointsBalance);
                         nc.trackEvent(APP_PROMO_CONVERT_STAMPS2P_E, prop);
                     }else {
                         prop.put("total_stamps", pointsBalance);
                         nc.trackEvent(APP_PROMO_CONVERT_WALLET2P_E, prop);
                     }
                 }
            }
            /* Loyalty Rewards Catalogue Send Gift Error Event */
        }else if(APP_LOYALTY_RC_GIFT_E.equals(eventName)){
            // The rewards-catalogue gift branch adds product, category, sender and receiver on
            // every path, passing null values through as they are.
            if(cleverTapAPI != null){
                if(option != null){
                    switch (option){
                        case DOWN_SERVER_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(DOWN_SERVER_ERROR);
                            prop.put(DOWN_SERVER_ERROR, "Y");
                            // These four fields appear only in the gift event; other branches
                            // ignore productName, category, sender and receiver.
                            prop.put("product_name", productName);
                            prop.put("category", category);
                            prop.put("sender", sender);
                            prop.put("receiver", receiver);
                            nc.trackEvent(APP_LOYALTY_RC_GIFT_E, prop);
                            break;
                        case INTERNET_CONNECTION_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(INTERNET_CONNECTION_ERROR);
                            prop.put(INTERNET_CONNECTION_ERROR, "Y");
                            prop.put("product_name", productName);
                            prop.put("category", category);
                            prop.put("sender", sender);
                            prop.put("receiver", receiver);
                            nc.trackEvent(APP_LOYALTY_RC_GIFT_E, prop);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(CONNECTION_TIMEOUT_ERROR);
                            prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                            prop.put("product_name", productName);
                            prop.put("category", category);
                            prop.put("sender", sender);
                            prop.put("receiver", receiver);
                            nc.trackEvent(APP_LOYALTY_RC_GIFT_E, prop);
                            break;
                        default:
                            prop.remove(PROFILE_INFO);
                            prop.put("product_name", productName);
                            prop.put("category", category);
                            prop.put("sender", sender);
                            prop.put("receiver", receiver);
                            nc.trackEvent(APP_LOYALTY_RC_GIFT_E, prop);
                            break;
                    }
                }else {
                    prop.remove(PROFILE_INFO);
                    prop.put("product_name", productName);
                    prop.put("category", category);
                    prop.put("sender", sender);
                    prop.put("receiver", receiver);
                    nc.trackEvent(APP_LOYALTY_RC_GIFT_E, prop);
                }
            }
            /* Sending Points Using Rewards Error Event */
        }else if(APP_REWARDS_SENDPOINTS_E.equals(eventName)){
            // The send-points branch reuses the sender and receiver parameters as the source and
            // destination account statuses, not as names.
            if(cleverTapAPI != null){
                if(option != null){
                    switch (option){
                        case DOWN_SERVER_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(DOWN_SERVER_ERROR);
                            prop.put(DOWN_SERVER_ERROR, "Y");
                            prop.put("points_balance", pointsBalance);
                            prop.put("amount", amount);
                            // A caller must therefore pass account status text in sender, not a
                            // sender identifier, for this event name.
                            prop.put("account_status", sender);
                            prop.put("destination_account_status", receiver);
                            nc.trackEvent(APP_REWARDS_SENDPOINTS_E, prop);
                            break;
                        case INTERNET_CONNECTION_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(INTERNET_CONNECTION_ERROR);
                            prop.put(INTERNET_CONNECTION_ERROR, "Y");
                            prop.put("points_balance", pointsBalance);
                            prop.put("amount", amount);
                            prop.put("account_status", sender);
                            prop.put("destination_account_status", receiver);
                            nc.trackEvent(APP_REWARDS_SENDPOINTS_E, prop);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            prop.remove(PROFILE_INFO);
                            prop.remove(CONNECTION_TIMEOUT_ERROR);
                            prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                            prop.put("points_balance", pointsBalance);
                            prop.put("amount", amount);
                            prop.put("account_status", sender);
                            prop.put("destination_account_status", receiver);
                            nc.trackEvent(APP_REWARDS_SENDPOINTS_E, prop);
                            break;
                        default:
                            prop.remove(PROFILE_INFO);
                            prop.put("points_balance", pointsBalance);
                            prop.put("amount", amount);
                            prop.put("account_status", sender);
                            prop.put("destination_account_status", receiver);
                            nc.trackEvent(APP_REWARDS_SENDPOINTS_E, prop);
                            break;
                    }
                }else {
                    prop.remove(PROFILE_INFO);
                    prop.put("points_balance", pointsBalance);
                    prop.put("amount", amount);
                    prop.put("account_status", sender);
                    prop.put("destination_account_status", receiver);
                    nc.trackEvent(APP_REWARDS_SENDPOINTS_E, prop);
                }
            }
            /* Add Mb WiFiKiosk */
        }else if(APP_WIFI_ADDMB_E.equals(eventName)){
           // Add-MB maps pointsBalance and amount to point and megabyte fields, but the key for
           // points differs by path.
           if(cleverTapAPI != null){
               if(option != null){
                   switch (option){
                       case DOWN_SERVER_ERROR:
                           prop.remove(PROFILE_INFO);
                           prop.remove(DOWN_SERVER_ERROR);
                           prop.put(DOWN_SERVER_ERROR, "Y");
                           // The down-server and internet paths use "points_to_convert". The
                           // timeout, default and null-option paths below use "points_balance" for
                           // the same value.
                           prop.put("points_to_convert", pointsBalance);
                           prop.put("mb_to_convert", amount);
                           nc.trackEvent(APP_WIFI_ADDMB_E, prop);
                           break;
                       case INTERNET_CONNECTION_ERROR:
                           prop.remove(PROFILE_INFO);
                           prop.remove(INTERNET_CONNECTION_ERROR);
                           prop.put(INTERNET_CONNECTION_ERROR, "Y");
                           prop.put("points_to_convert", pointsBalance);
                           prop.put("mb_to_convert", amount);
                           nc.trackEvent(APP_WIFI_ADDMB_E, prop);
                           break;
                       case CONNECTION_TIMEOUT_ERROR:
                           prop.remove(PROFILE_INFO);
                           prop.remove(CONNECTION_TIMEOUT_ERROR);
                           prop.put(CONNECTION_TIMEOUT_ERROR, "Y");
                           // From here on, the points value goes under "points_balance", so
                           // reports must read both keys to cover every path of this event.
                           prop.put("points_balance", pointsBalance);
                           prop.put("mb_to_convert", amount);
                           nc.trackEvent(APP_WIFI_ADDMB_E, prop);
                           break;
                       default:
                           prop.remove(PROFILE_INFO);
                           prop.put("points_balance", pointsBalance);
                           prop.put("mb_to_convert", amount);
                           nc.trackEvent(APP_WIFI_ADDMB_E, prop);
                           break;
                   }
               }else {
                   prop.remove(PROFILE_INFO);
                   prop.put("points_balance", pointsBalance);
                   prop.put("mb_to_convert", amount);
                   nc.trackEvent(APP_WIFI_ADDMB_E, prop);
               }
           }
        }
    }

    /* App Login Clevertap Error Event Handler */
    public static void clevertapEventLoginErrorHandler (String eventName,
                                                        String responseType,
                                                        String error,
                                                        Context context){
        // This handler passes context as given, while the general handler calls
        // getApplicationContext first. A null instance again means nothing is tracked.
        CleverTapAPI cleverTapAPI = CleverTapAPI.getDefaultInstance(context);
        // Setup event properties
        HashMap<String, Object> prop = new HashMap<>();
        // event properties
        prop.put("error", error);
        // Every login flag starts at "N", and at most one is switched to "Y" below. For example,
        // responseType "server_timeout" sends server_timeout="Y" and every other flag "N".
        prop.put(USER_FOUND, "N");
        prop.put(SERVER_RESPONSE, "N");
        prop.put(ACCESS_TOKEN_VALID, "N");
        prop.put(ACCESS_TOKEN_GENERATED, "N");
        prop.put(SERVER_TIMEOUT, "N");
        prop.put(INTERNET_CONNECTION_ERROR, "N");
        // A fixed string sent with every login error event. It is not measured from the request.
        prop.put("time_to_server_timeout", "20");

        // eventName must be non-null, since equals is called on it. Names outside these four send
        // nothing.
        if(eventName.equals("App_Login_FB_E") ||
                eventName.equals("App_Login_Gmail_E") ||
                eventName.equals(APP_LOGIN_VERIFICATION_E) ||
                eventName.equals(APP_LOGIN_E)){
            // The login event is tracked under the caller's eventName itself, which is one of the
            // four accepted names.
            if(cleverTapAPI != null){
                // A null responseType sends the all-"N" map, which the checks below could never
                // produce.
                if(responseType != null){
                    // The checks run in a fixed order, and each matched key is replaced with "Y".
                    // Because all the values differ, at most one check can match.
                    if(responseType.equals(USER_FOUND)){
                        prop.remove(USER_FOUND);
                        prop.put(USER_FOUND, "Y");
                        nc.trackEvent(eventName, prop);
                    }else if(responseType.equals(SERVER_RESPONSE)){
                        prop.remove(SERVER_RESPONSE);
                        prop.put(SERVER_RESPONSE, "Y");
                        nc.trackEvent(eventName, prop);
                    }else if(responseType.equals(ACCESS_TOKEN_VALID)){
                        prop.remove(ACCESS_TOKEN_VALID);
                        prop.put(ACCESS_TOKEN_VALID, "Y");
                        nc.trackEvent(eventName, prop);
                    }else if (responseType.equals(ACCESS_TOKEN_GENERATED)){
                        prop.remove(ACCESS_TOKEN_GENERATED);
                        prop.put(ACCESS_TOKEN_GENERATED, "Y");
                        nc.trackEvent(eventName, prop);
                    }else if(responseType.equals(SERVER_TIMEOUT)){
                        prop.remove(SERVER_TIMEOUT);
                        prop.put(SERVER_TIMEOUT, "Y");
                        nc.trackEvent(eventName, prop);
                    }else {
                        // Any unrecognised non-null responseType is reported as an internet
                        // connection failure, setting internet_connection to "Y".
                        prop.put(INTERNET_CONNECTION_ERROR, "Y");
                        nc.trackEvent(eventName, prop);
                    }
                }else {
                    // A null responseType still sends an event, carrying only the error text and
                    // the defaults.
                    nc.trackEvent(eventName, prop);
                }
            }
        }
    }
}
