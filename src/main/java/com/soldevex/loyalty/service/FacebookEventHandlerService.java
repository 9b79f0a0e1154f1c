/*
 * Logs error events to the Facebook App Events logger, building a parameter bundle for each event.
 * Each handler starts the bundle with the error classification, picks the event by the exact
 * eventName constant, and adds event-specific fields plus a set of "Y"/"N" flags. In that set at
 * most one flag is "Y", chosen by the type argument. Event names not handled by a switch log
 * nothing. The event names and flag keys are public constants, so callers pass values that match
 * the switch cases.
 */
package com.soldevex.loyalty.service;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.soldevex.loyalty.Utils.NetcoreUtils;

import java.util.Calendar;
import java.util.Date;

public class FacebookEventHandlerService {

    /**
     * Bundle key for the caller's errorClassification. Every logged event carries it except
     * promo-code-applied, which removes it.
     */
    private static final String ERROR_MESSAGE = "error classification";

    public static NetcoreUtils nc = new NetcoreUtils();
    /**
     * Of these event names, only the error ones ending in "_E" or "_E_" are acted on by the two
     * handlers below; the rest are constants for other callers.
     */
    public static final String APP_LOYALTY_RC_GIFT = "Loyalty_RC_Gift";
    public static final String APP_LOYALTY_RC_GIFT_E = "App_Loyalty_RC_Gift_E"; // Error entry

    public static final String APP_LOGIN_FB_SUCCESS = "App_Login_FB_Success";
    /**
     * The trailing underscore is part of the name, so callers must pass this exact constant for
     * facebookLoginErrorHandler to log anything.
     */
    public static final String APP_LOGIN_FB_E = "App_Login_FB_E_"; // Error entry

    public static final String APP_APP_UPDATE = "App_App_Update";
    public static final String APP_PROMO_LOADTO = "App_Promo_LoadTo";
    public static final String APP_PROMO_LOADTO_E = "App_Promo_LoadTo_E"; // Error entry

    public static final String APP_PROMO_CONVERTSTAMP2P = "App_Promo_ConvertStamp2P";
    public static final String APP_PROMO_CONVERTSTAMP2P_E = "App_Promo_ConvertStamp2P_E"; // Error entry
    public static final String APP_REDEMPTION_RC_PRODUCTVIEW = "App_Redemption_RC_ProductView";
    public static final String APP_REDEMPTION_RC_PROMOCODEAPPLIED = "App_Redemption_RC_PromoCodeApplied";
    public static final String APP_REDEMPTION_RC_PROMOCODEAPPLIED_E = "App_Redemption_RC_PromoCodeApplied_E"; // Error entry

    public static final String APP_REDEMPTION_RC_COMPLETE = "App_Redemption_RC_Complete";

    public static final String APP_EDF_PLAY = "App_EDF_play";
    public static final String APP_EDF_EXIT = "App_EDF_exit";
    public static final String APP_LEVEL_BRONZE = "App_Level_Bronze";
    public static final String APP_LEVEL_SILVER = "App_Level_Silver";
    public static final String APP_LEVEL_GOLD = "App_Level_Gold";

    /**
     * Flag keys used by facebookLoginErrorHandler; the same strings are the accepted type values,
     * and the matching one is set to "Y".
     */
    public static final String ACCESS_TOKEN_GENERATED = "access_token_generated";
    public static final String ACCESS_TOKEN_VALID = "access_token_valid";
    public static final String SERVER_RESPONSE = "server_response";
    public static final String SERVER_TIMEOUT = "server_timeout";
    public static final String USER_FOUND = "user_found";

    /**
     * Flag keys used by facebookErrorEventHandler, which also serve as its accepted type values.
     */
    public static final String INTERNET_CONNECTION_ERROR = "internet_connection";
    public static final String DOWN_SERVER_ERROR = "down_server";
    public static final String CONNECTION_TIMEOUT_ERROR = "connection_timeout";

    /**
     * Only some arguments matter for each event: productName, category, sender and receiver for
     * the gift event; entry for load-to; totalStamps and totalAmount for stamp conversion; and
     * promoCode for promo-code-applied. The other arguments are ignored for that event.
     */
    public static void facebookErrorEventHandler(String eventName, String type, String errorClassification, String productName, String category,String sender, String receiver, String entry, String totalStamps, String totalAmount, String promoCode, Context context){

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString(ERROR_MESSAGE, errorClassification);
        // Device local time, logged as Date.toString() text under "Time" for the load-to and
        // stamp-conversion events only.
        Date currentTime = Calendar.getInstance().getTime();

        switch(eventName){
            case APP_LOYALTY_RC_GIFT_E:
                params.putString("Product Name", productName);
                params.putString("Category", category);
                params.putString("Sender", sender);
                params.putString("Receiver", receiver);
                // A null type logs the event with all three flags "N". A non-null type outside the
                // three constants matches no case and has no default, so nothing is logged at all.
                if(type != null){

                    switch(type){
                        case INTERNET_CONNECTION_ERROR:

                            // Example: type INTERNET_CONNECTION_ERROR gives internet_connection
                            // "Y", down_server "N" and connection_timeout "N".
                            params.putString(INTERNET_CONNECTION_ERROR, "Y");
                            params.putString(DOWN_SERVER_ERROR, "N");
                            params.putString(CONNECTION_TIMEOUT_ERROR, "N");

                            logger.logEvent(APP_LOYALTY_RC_GIFT_E, params);
                            break;
                        case DOWN_SERVER_ERROR:
                            params.putString(INTERNET_CONNECTION_ERROR, "N");
                            params.putString(DOWN_SERVER_ERROR, "Y");
                            params.putString(CONNECTION_TIMEOUT_ERROR, "N");

                            logger.logEvent(APP_LOYALTY_RC_GIFT_E, params);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            params.putString(INTERNET_CONNECTION_ERROR, "N");
                            params.putString(DOWN_SERVER_ERROR, "N");
                            params.putString(CONNECTION_TIMEOUT_ERROR, "Y");

                            logger.logEvent(APP_LOYALTY_RC_GIFT_E, params);
                            break;
                    }

                }else{
                    params.putString(INTERNET_CONNECTION_ERROR, "N");
                    params.putString(DOWN_SERVER_ERROR, "N");
                    params.putString(CONNECTION_TIMEOUT_ERROR, "N");

                    logger.logEvent(APP_LOYALTY_RC_GIFT_E, params);
                }

                break;
            case APP_PROMO_LOADTO_E:
                params.putString("Time", String.valueOf(currentTime));
                params.putString("Entry", entry);
                // Same flag rule as the gift event: one "Y" for a known type, all "N" for null,
                // and no event for an unknown type.
                if(type != null){

                    switch(type){
                        case INTERNET_CONNECTION_ERROR:

                            params.putString(INTERNET_CONNECTION_ERROR, "Y");
                            params.putString(DOWN_SERVER_ERROR, "N");
                            params.putString(CONNECTION_TIMEOUT_ERROR, "N");

                            logger.logEvent(APP_PROMO_LOADTO_E, params);
                            break;
                        case DOWN_SERVER_ERROR:
                            params.putString(INTERNET_CONNECTION_ERROR, "N");
                            params.putString(DOWN_SERVER_ERROR, "Y");
                            params.putString(CONNECTION_TIMEOUT_ERROR, "N");

                            logger.logEvent(APP_PROMO_LOADTO_E, params);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            params.putString(INTERNET_CONNECTION_ERROR, "N");
                            params.putString(DOWN_SERVER_ERROR, "N");
                            params.putString(CONNECTION_TIMEOUT_ERROR, "Y");
                            logger.logEvent(APP_PROMO_LOADTO_E, params);
                            break;
                    }
                }else{
                    params.putString(INTERNET_CONNECTION_ERROR, "N");
                    params.putString(DOWN_SERVER_ERROR, "N");
                    params.putString(CONNECTION_TIMEOUT_ERROR, "N");
                    logger.logEvent(APP_PROMO_LOADTO_E, params);
                }
                break;

            case APP_PROMO_CONVERTSTAMP2P_E:
                params.putString("Time", String.valueOf(currentTime));
                params.putString("Total Stamps",totalStamps);
                params.putString("Total Amount", totalAmount);
                // Same flag rule again; the two totals are passed through as the caller's strings,
                // without parsing.
                if(type != null){

                    switch(type){
                        case INTERNET_CONNECTION_ERROR:

                            params.putString(INTERNET_CONNECTION_ERROR, "Y");
                            params.putString(DOWN_SERVER_ERROR, "N");
                            params.putString(CONNECTION_TIMEOUT_ERROR, "N");

                            logger.logEvent(APP_PROMO_CONVERTSTAMP2P_E, params);
                            break;
                        case DOWN_SERVER_ERROR:
                            params.putString(INTERNET_CONNECTION_ERROR, "N");
                            params.putString(DOWN_SERVER_ERROR, "Y");
                            params.putString(CONNECTION_TIMEOUT_ERROR, "N");

                            logger.logEvent(APP_PROMO_CONVERTSTAMP2P_E, params);
                            break;
                        case CONNECTION_TIMEOUT_ERROR:
                            params.putString(INTERNET_CONNECTION_ERROR, "N");
                            params.putString(DOWN_SERVER_ERROR, "N");
                            params.putString(CONNECTION_TIMEOUT_ERROR, "Y");
                            logger.logEvent(APP_PROMO_CONVERTSTAMP2P_E, params);
                            break;
                    }

                }else{
                    params.putString(INTERNET_CONNECTION_ERROR, "N");
                    params.putString(DOWN_SERVER_ERROR, "N");
                    params.putString(CONNECTION_TIMEOUT_ERROR, "N");
                    logger.logEvent(APP_PROMO_CONVERTSTAMP2P_E, params);
                }

                break;

            case APP_REDEMPTION_RC_PROMOCODEAPPLIED_E:
                // This event carries only the promo code. The classification added at the start is
                // removed, and type is not consulted.
                params.remove(ERROR_MESSAGE);
                params.putString("Code Applied",promoCode);
                logger.logEvent(APP_REDEMPTION_RC_PROMOCODEAPPLIED_E, params);
                break;
        }

    }



    /**
     * errorClassification comes before type here, the reverse of facebookErrorEventHandler's
     * order. Only APP_LOGIN_FB_E is handled; other names log nothing.
     */
    public static void facebookLoginErrorHandler(String eventName, String errorClassification, String type,  Context context){

        AppEventsLogger logger = AppEventsLogger.newLogger(context);

        Bundle params = new Bundle();
        params.putString(ERROR_MESSAGE, errorClassification);

        switch(eventName){
            case APP_LOGIN_FB_E:
                // A fixed "20" string, not derived from any argument.
                params.putString("Time to Server Timeout", "20");
                // Unlike the other handler, an unknown type reaches the default case and still
                // logs with all five flags "N", the same as a null type.
                if(type != null){

                    switch(type){
                        case USER_FOUND:
                            params.putString(USER_FOUND, "Y");
                            params.putString(SERVER_RESPONSE, "N");
                            params.putString(ACCESS_TOKEN_VALID, "N");
                            params.putString(ACCESS_TOKEN_GENERATED, "N");
                            params.putString(SERVER_TIMEOUT, "N");

                            logger.logEvent(APP_LOGIN_FB_E, params);
                            break;
                        case SERVER_RESPONSE:

                            params.putString(USER_FOUND, "N");
                            params.putString(SERVER_RESPONSE, "Y");
                            params.putString(ACCESS_TOKEN_VALID, "N");
                            params.putString(ACCESS_TOKEN_GENERATED, "N");
                            params.putString(SERVER_TIMEOUT, "N");
                            logger.logEvent(APP_LOGIN_FB_E, params);
                            break;

                        case ACCESS_TOKEN_VALID:
                            params.putString(USER_FOUND, "N");
                            params.putString(SERVER_RESPONSE, "N");
                            params.putString(ACCESS_TOKEN_VALID, "Y");
                            params.putString(ACCESS_TOKEN_GENERATED, "N");
                            params.putString(SERVER_TIMEOUT, "N");
                            logger.logEvent(APP_LOGIN_FB_E, params);
                            break;

                        case ACCESS_TOKEN_GENERATED:
                            params.putString(USER_FOUND, "N");
                            params.putString(SERVER_RESPONSE, "N");
                            params.putString(ACCESS_TOKEN_VALID, "N");
                            params.putString(ACCESS_TOKEN_GENERATED, "Y");
                            params.putString(SERVER_TIMEOUT, "N");
                            logger.logEvent(APP_LOGIN_FB_E, params);
                            break;
                        // Example: type SERVER_TIMEOUT logs server_timeout "Y" and user_found,
                        // server_response, access_token_valid and access_token_generated as "N".
                        case SERVER_TIMEOUT:
                            params.putString(USER_FOUND, "N");
                            params.putString(SERVER_RESPONSE, "N");
                            params.putString(ACCESS_TOKEN_VALID, "N");
                            params.putString(ACCESS_TOKEN_GENERATED, "N");
                            params.putString(SERVER_TIMEOUT, "Y");
                            logger.logEvent(APP_LOGIN_FB_E, params);
                            break;
                        default:
                            params.putString(USER_FOUND, "N");
                            params.putString(SERVER_RESPONSE, "N");
                            params.putString(ACCESS_TOKEN_VALID, "N");
                            params.putString(ACCESS_TOKEN_GENERATED, "N");
                            params.putString(SERVER_TIMEOUT, "N");
                            logger.logEvent(APP_LOGIN_FB_E, params);
                            break;
                    }
                }else{

                    params.putString(USER_FOUND, "N");
                    params.putString(SERVER_RESPONSE, "N");
                    params.putString(ACCESS_TOKEN_VALID, "N");
                    params.putString(ACCESS_TOKEN_GENERATED, "N");
                    params.putString(SERVER_TIMEOUT, "N");
                    logger.logEvent(APP_LOGIN_FB_E, params);
                }

                break;
        }
    }

}
