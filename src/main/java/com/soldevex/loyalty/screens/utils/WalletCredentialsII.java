/*
 * Runs the wallet sign-in flow on top of CliqqAPI. It decides what to do from the cached wallet
 * access and ROPC tokens, their stored expiry dates and the stored passcode: show the passcode
 * dialog, refresh a token, fetch a credential token or ask the server whether a passcode exists.
 * Token replies are stored through Wallet setters, and each expiry date is saved under a key
 * string that the matching expiry check later reads with getConfig. Results come back through
 * Volley listeners, and several methods send errors through a Response.Listener<Object> rather
 * than an ErrorListener. The other methods each wrap one wallet call: passcode change and reset,
 * money transfer, and the server time and TOTP key fetches.
 */
package com.soldevex.loyalty.screens.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Models.facade.Wallet;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.HasPinResponse;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.httprequest.response.TransferMoneyResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

public class WalletCredentialsII {
    // Firebase Crashlytics
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    //displays
    public static final String registerMessage = "Set up your passcode now to do wallet-related transactions.";
    public static final String signInMessage = "Enter your passcode now to do wallet-related transactions.";
    public static final String refreshMessage = "Sorry, can't connect to the server. Please click the refresh button to reconnect.";
    //Clevertap Errors
    private static String SignInError = "App_eWallet_SignIn_E";

    /**
     * Builds a JSON body from the new passcode and the cached mobile number and sends it to the
     * change endpoint; if building the body throws, only a stack trace is printed, no request is
     * sent and neither listener is called.
     */
    public static void changePin(String pin,Response.Listener<MessageResponse> responseListener, Response.ErrorListener errorListener,Context context){
        try{
            JSONObject object = new JSONObject();
            object.put("newPassword",pin);
            object.put("mobileNumber",CacheManager.getMobileNumber());
            CliqqAPI.getInstance(context).changeWalletPin(object,responseListener,errorListener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // this method is used to wallet call flow
    public static void doWalletActivity(DatabaseHelper databaseHelper, Response.Listener<Boolean> show_dialog, Response.Listener<HasPinResponse> hasPinResponseListener, Response.Listener<Object> error,Context context){
        // Decision table: a valid ROPC token leads to show_dialog(true) whether or not a passcode
        // is stored, because getHashedPin makes the same call. A valid credential token leads to
        // hasPin when no passcode is stored, otherwise to refreshToken. With neither token, a
        // stored passcode leads to refreshToken and no passcode leads to getCredentialToken, which
        // chains into hasPin. A null databaseHelper does nothing.
        try{
            if (databaseHelper != null) {
                String hashedWalletPin = getWalletPin(databaseHelper);
                // The ROPC token is checked before the credential token, so when both are valid
                // the dialog path is taken.
                if (hasRopcToken(databaseHelper)) {
                    if (hashedWalletPin == null){
                        getHashedPin(databaseHelper, show_dialog,context);
                    } else {
                        if (show_dialog != null)
                            show_dialog.onResponse(true);
                    }
                }
                else if (hasCredentialToken(databaseHelper)) {
                    if (hashedWalletPin == null) {
                        hasPin(hasPinResponseListener,error,context);
                    } else {
                        refreshToken(databaseHelper,error,context);
                    }
                } else {
                    if (hashedWalletPin != null) {
                        refreshToken(databaseHelper,error,context);
                    }  else {
                        getCredentialToken(databaseHelper,hasPinResponseListener,error,context);
                    }
                }
            }
        }catch (Exception exception){
            // The exception is only logged; no listener is told, so the caller gets no callback in
            // this case.
            crashlytics.log(exception.getLocalizedMessage());
            exception.printStackTrace();
        }
    }

    // this method is used to handle error message and reponse
    // check the error message type to correctly format a proper response
    public static void error(Context context,VolleyError volleyError){
        try{
            if(volleyError instanceof CliqqVolleyError) {
                CliqqVolleyError cliqqVolleyError = (CliqqVolleyError) volleyError;
                // Checked first, so a 401 status, or a message containing blocked or
                // authentication, shows the blocked account dialog even when a later case would
                // also match.
                if ((cliqqVolleyError.getDialogMessage() != null && (cliqqVolleyError.getDialogMessage().contains("blocked") || cliqqVolleyError.getDialogMessage().contains("authentication"))) || 401 == cliqqVolleyError.getResponseStatus())
                    DialogUtils.displayDialog(context, context.getString(R.string.error_blocked_account_title), context.getString(R.string.error_blocked_account));
                else if ("the access token expired".equalsIgnoreCase(cliqqVolleyError.getDialogMessage()))
                    DialogUtils.displayDialog(context, "Error", "Sorry, an error occurred, Please pull to refresh and try again.");
                else if(cliqqVolleyError.getResponseStatus()==211)
                    DialogUtils.displayDialog(context, context.getString(R.string.error_invalid_wallet_pin_title), context.getString(R.string.error_invalid_wallet_pin));
                else
                    DialogUtils.displayDialog(context, cliqqVolleyError);
            }else{
                // Any error that is not a CliqqVolleyError, null included, gets this generic
                // dialog.
                DialogUtils.displayDialog(context,"Error","For some reason, an error occurred while processing your transaction. Please try again."); }
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * On a reply with an access token, stores it as the credential token (the ROPC slot is left
     * null), records its expiry under the key isExpiredCredentialToken reads, then chains into
     * hasPin. Otherwise it reports a status 400 error carrying the reply's message, or a fallback
     * text when the reply itself is null.
     */
    public static void getCredentialToken(DatabaseHelper databaseHelper,Response.Listener<HasPinResponse> hasPinResponseListener, Response.Listener<Object> error,Context context){
        CliqqAPI.getInstance(context).getWalletCredentialToken(walletCredentialTokenResponse -> {
            if(walletCredentialTokenResponse!=null && walletCredentialTokenResponse.access_token!=null) {
                Wallet.setWalletAuthToken(databaseHelper,walletCredentialTokenResponse.access_token,walletCredentialTokenResponse.refresh_token,null);
                Wallet.setTokenExpirationDate(databaseHelper,walletCredentialTokenResponse.expires_in,"wallet_credential_token_expiry_date");
                hasPin(hasPinResponseListener, error,context);
            } else {
                String errorMessage = (walletCredentialTokenResponse!=null)? walletCredentialTokenResponse.message : "Sorry, an error occurred when trying to get your credentials for Wallet";
                error.onResponse(new CliqqVolleyError(400,errorMessage));
            }
        }, volleyError ->{
            // CliqqVolleyError and plain Volley errors both go to the same Object listener, so
            // that listener must handle either type.
            try{
                if(volleyError instanceof CliqqVolleyError)
                    error.onResponse((CliqqVolleyError) volleyError);
                else
                    error.onResponse(volleyError);
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Fetches nothing: it only signals show_dialog with true, and a null listener makes it a
     * no-op.
     */
    public static void getHashedPin(DatabaseHelper databaseHelper, Response.Listener<Boolean> show_dialog,Context context){
        if (show_dialog!=null)
            show_dialog.onResponse(true);
    }

    /**
     * Signs in with the passcode. On success it stores the ROPC access and refresh tokens, saves
     * the expiry under the key isExpiredROTC reads, and stores the passcode through
     * Wallet.setWalletPin. Because getWalletPin is then non-null, later doWalletActivity calls
     * refresh the token once the ROPC token lapses, instead of fetching a credential token.
     */
    public static void getROPCToken(String password, DatabaseHelper databaseHelper, Response.Listener<Boolean> statusListener, Response.ErrorListener errorListener,Context context){

        CliqqAPI.getInstance(context).getROPCtoken(password, walletROPCTokenResponse -> {
            if(walletROPCTokenResponse!=null) {
                if(walletROPCTokenResponse.access_token!=null) {
                    Wallet.setWalletAuthToken(databaseHelper, null, walletROPCTokenResponse.refresh_token, walletROPCTokenResponse.access_token);
                    Wallet.setTokenExpirationDate(databaseHelper, walletROPCTokenResponse.expires_in, "wallet_ROPC_token_expiry_date");
                    Wallet.setWalletPin(databaseHelper, password);
                    if(statusListener!=null)
                        statusListener.onResponse(true);
                } else {
                    // A reply without a token becomes a CliqqVolleyError carrying the reply's own
                    // status and message, in both branches.
                    if(walletROPCTokenResponse.status==301)
                        errorListener.onErrorResponse(new CliqqVolleyError(301,walletROPCTokenResponse.message));
                    else
                        errorListener.onErrorResponse(new CliqqVolleyError(walletROPCTokenResponse.status,walletROPCTokenResponse.message));
                }
            } else {
                // A null reply is reported as a 404 with the network failure text; it goes
                // straight to errorListener, so the Clevertap reporting below never sees it.
                errorListener.onErrorResponse(new CliqqVolleyError(404,"The network request failed. This might be caused by a down server, an unavailable endpoint, or no internet connection."));
            }
        }, volleyError -> {
            try{
                // Only CliqqVolleyError messages are classified. Each matching substring sends one
                // Clevertap sign-in error event with its own reason tag, and any other message
                // sends none; the error is forwarded to errorListener in every case.
                if(volleyError instanceof CliqqVolleyError){
                    CliqqVolleyError cliqqVolleyError = (CliqqVolleyError) volleyError;
                    if (cliqqVolleyError.getDialogMessage() != null && cliqqVolleyError.getDialogMessage().contains("Timeout for connection exceeded")) {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                ClevertapErrorHandlerService.APP_EWALLET_SIGN_E,
                                cliqqVolleyError.getDialogMessage(),
                                "connection_timeout",
                                null, null,null,null,
                                null,null,null,null,
                                FacebookSdk.getApplicationContext());
                    } else if (cliqqVolleyError.getDialogMessage() != null && cliqqVolleyError.getDialogMessage().contains("Sorry an error occured. Please try again.")) {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                ClevertapErrorHandlerService.APP_EWALLET_SIGN_E,
                                cliqqVolleyError.getDialogMessage(),
                                "down_server",
                                null, null,null,null,
                                null,null,null,null,
                                FacebookSdk.getApplicationContext());
                    } else if (cliqqVolleyError.getDialogMessage() != null && cliqqVolleyError.getDialogMessage().contains("The network request failed. This might be caused by a down server, an unavailable endpoint, or no internet connection.")) {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                ClevertapErrorHandlerService.APP_EWALLET_SIGN_E,
                                cliqqVolleyError.getDialogMessage(),
                                "internet_connection",
                                null, null,null,null,
                                null,null,null,null,
                                FacebookSdk.getApplicationContext());
                    }
                    errorListener.onErrorResponse(cliqqVolleyError);
                } else
                    errorListener.onErrorResponse(volleyError);
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Fetches only when the first 16 characters of the cached server_time differ from those of the
     * current time formatted by DateUtils. A missing cache value always fetches. A cached string
     * shorter than 16 characters throws inside the try, so nothing is fetched and no listener is
     * called.
     */
    public static void getServerTime(Context context, Response.ErrorListener errorListener){
        try{
            String time = CacheManager.get("server_time");
            if(time!=null)
                time = time.substring(0,16);
            if(!DateUtils.dateToString(new Date()).substring(0,16).equals(time)){
                CliqqAPI.getInstance(context).getServerTime(getServerTimeResponse -> {
                    if(getServerTimeResponse!=null && getServerTimeResponse.data!=null){
                        // Stores the server time, then the offset in whole seconds as server minus
                        // local. For example, a server time of 10:00:30 read at local 10:00:00
                        // gives 30000 ms, which is stored as the string 30.
                        CacheManager.put("server_time",DateUtils.dateToString(getServerTimeResponse.data.time));
                        Calendar calServer = Calendar.getInstance();
                        calServer.setTime(getServerTimeResponse.data.time);
                        calServer.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        Calendar calLocal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                        CacheManager.put("server_time_difference",String.valueOf((int)(calServer.getTimeInMillis()-calLocal.getTimeInMillis())/1000));
                    }
                }, volleyError -> {
                    volleyError.printStackTrace();
                    // The cast throws ClassCastException for a plain VolleyError, and the catch
                    // then forwards the original error, so errorListener receives it either way.
                    try{
                        errorListener.onErrorResponse((CliqqVolleyError) volleyError);
                    }catch (Exception e){
                        e.printStackTrace();
                        errorListener.onErrorResponse(volleyError);
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests the key only when none is stored under wallet_totp_key, so once saved it is not
     * fetched again. A reply without data or key stores nothing and calls no listener.
     */
    public static void getTotpKey(DatabaseHelper databaseHelper, Response.ErrorListener errorListener ,Context context){
        if(databaseHelper!=null && databaseHelper.getConfig("wallet_totp_key")==null){
            CliqqAPI.getInstance(context).getTOTPKey(getTOTPKeyResponse -> {
                if(getTOTPKeyResponse!=null && getTOTPKeyResponse.data!=null && getTOTPKeyResponse.data.key!=null){
                    Wallet.setTotpKey(databaseHelper,getTOTPKeyResponse.data.key);
                }
            }, volleyError -> {
                // Same cast-and-fallback forwarding as in getServerTime.
                try{
                    errorListener.onErrorResponse((CliqqVolleyError) volleyError);
                }catch (Exception e){
                    e.printStackTrace();
                    errorListener.onErrorResponse(volleyError);
                }
            });
        }
    }
    /**
     * Returns the stored passcode value, which isVerifiedPin compares against Wallet.hashPin
     * output, or null when databaseHelper is null; doWalletActivity treats null as no passcode
     * set.
     */
    public static String getWalletPin(DatabaseHelper databaseHelper) {
        return (databaseHelper != null)? Wallet.getWalletPin(databaseHelper) : null;
    }

    /**
     * True only when a cached access token exists and isExpiredCredentialToken does not report its
     * stored expiry as reached within the margin.
     */
    public static Boolean hasCredentialToken(DatabaseHelper databaseHelper) {
        return (CacheManager.getWalletAccessToken()!=null && !isExpiredCredentialToken(databaseHelper));
    }

    /**
     * Reports success only for a reply with status 0 and a non-null hasPinResponseListener. A null
     * reply becomes a 404 error, and any other reply becomes an error with its own status and
     * message; this includes a status 0 reply when there is no success listener.
     */
    private static void hasPin(Response.Listener<HasPinResponse> hasPinResponseListener,Response.Listener<Object> error,Context context){
        CliqqAPI.getInstance(context).hasPin(hasPinResponse -> {
            if(hasPinResponse!=null && hasPinResponse.status==0 && hasPinResponseListener!=null ){
                hasPinResponseListener.onResponse(hasPinResponse);
            }else if(hasPinResponse==null){
                CliqqVolleyError cliqqVolleyError = new CliqqVolleyError(404,"Response is null.");
                if(error!=null)
                    error.onResponse(cliqqVolleyError);
            }else{
                CliqqVolleyError cliqqVolleyError = new CliqqVolleyError(hasPinResponse.status,hasPinResponse.message);
                if(error!=null)
                    error.onResponse(cliqqVolleyError);
            }
        }, volleyError -> {
            try{
                if(volleyError instanceof CliqqVolleyError){
                    CliqqVolleyError cliqqVolleyError = (CliqqVolleyError) volleyError;
                    if (error != null) {
                        error.onResponse(cliqqVolleyError);
                    }
                } else {
                    if (error != null)
                        error.onResponse(volleyError);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Same rule as hasCredentialToken, using the cached ROPC token and the ROPC expiry key.
     */
    public static Boolean hasRopcToken(DatabaseHelper databaseHelper) {
        return (CacheManager.getWalletRopcToken()!=null && !isExpiredROTC(databaseHelper));
    }

    /**
     * Any failure while reading or parsing the stored date counts as expired, including a null
     * date rejected by Calendar.setTime, so hasCredentialToken returns false. Example: with an
     * expiry of 12:00 and now at 11:40, now plus 30 minutes is 12:10, which is after 12:00, so the
     * token is expired; at 11:20 the sum is 11:50 and the token is still valid.
     */
    private static Boolean isExpiredCredentialToken(DatabaseHelper databaseHelper){

        try{
            Date date = DateUtils.stringToDate(databaseHelper.getConfig("wallet_credential_token_expiry_date"));
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Calendar calTime = Calendar.getInstance();
            // The stored expiry and now are both instants, so no zone offset applies: the token
            // counts as expired 30 minutes before the stored expiry.
            calTime.add(Calendar.MINUTE, 30);
            return calTime.getTime().after(cal.getTime());
        }catch(Exception e){

        }
        return true;
    }

    /**
     * Applies the same rule to the ROPC expiry key; a missing or unreadable date makes
     * hasRopcToken return false.
     */
    private static Boolean isExpiredROTC(DatabaseHelper databaseHelper) {
        try{
            Date date = DateUtils.stringToDate(databaseHelper.getConfig("wallet_ROPC_token_expiry_date"));
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Calendar calTime = Calendar.getInstance();
            // The same 30 minutes margin as for the credential token, so both expiry checks agree.
            calTime.add(Calendar.MINUTE, 30);
            return calTime.getTime().after(cal.getTime());
        }catch(Exception e){

        }
        return true;
    }

    /**
     * Hashes the entered passcode with Wallet.hashPin and compares the result with the stored
     * value; if hashing throws, the answer is false.
     */
    public static Boolean isVerifiedPin(String inputedPin, String walletPin) {
        try {
            return Objects.equals(walletPin, Wallet.hashPin(inputedPin));
        } catch (Exception ex){
            return false;
        }
    }

    /**
     * The Object listener carries both outcomes. After storing the new ROPC access and refresh
     * tokens and their expiry, it receives the string true. On failure it receives a
     * CliqqVolleyError (a 404 for a null reply) or the raw Volley error, so callers must tell the
     * string apart from an error object.
     */
    public static void refreshToken(DatabaseHelper databaseHelper,Response.Listener<Object> error,Context context){
        CliqqAPI.getInstance(context).refreshToken(walletROPCTokenResponse -> {
            if(walletROPCTokenResponse!=null){
                if(walletROPCTokenResponse.access_token != null){
                    Wallet.setWalletAuthToken(databaseHelper,null,walletROPCTokenResponse.refresh_token,walletROPCTokenResponse.access_token);
                    Wallet.setTokenExpirationDate(databaseHelper,walletROPCTokenResponse.expires_in,"wallet_ROPC_token_expiry_date");
                    if(error!=null){
                        error.onResponse("true");
                    }
                }else{
                    error.onResponse(new CliqqVolleyError(walletROPCTokenResponse.status,walletROPCTokenResponse.message));
                }
            }else{
                error.onResponse(new CliqqVolleyError(404,"Response is null."));
            }
        }, volleyError -> {
            error.onResponse(volleyError);
            volleyError.printStackTrace();
        });
    }

    /**
     * Builds the same body as changePin but sends it to the reset endpoint; if building the body
     * throws, no request is sent.
     */
    public static void resetPin(String pin,Response.Listener<MessageResponse> responseListener, Response.ErrorListener errorListener,Context context){
        try{
            JSONObject object = new JSONObject();
            object.put("newPassword",pin);
            object.put("mobileNumber",CacheManager.getMobileNumber());
            CliqqAPI.getInstance(context).resetWalletPin(object,responseListener,errorListener);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Passes the arguments straight to CliqqAPI, with no local checks on address, amount or notes.
     */
    public static void transferMoney(String walletAddress, BigDecimal amount,String notes,Response.Listener<TransferMoneyResponse> responseListener,Response.ErrorListener errorListener, Context context){
        CliqqAPI.getInstance(context).transferMoney(walletAddress,amount,notes,responseListener,errorListener);

    }

}
