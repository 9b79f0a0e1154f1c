/*
 * Finishes a login request. On success it writes the returned token, the mobile number, the email
 * and the pin into the first Account and AccountV2 rows. It then chains an account-details request
 * and a current-data request, and reports to the caller only when that chain ends. On failure it
 * turns the error into an int code or a raw server message. The constructors set either a Done or
 * a DoneErrorMessage callback. error(String) favours the DoneErrorMessage one; done() and
 * error(int) favour the Done one. The count field tracks retries, and listener and databaseHelper
 * are set to null once the chain reports its final outcome.
 */
package com.soldevex.loyalty.Listeners;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.AccountResponse;
import com.soldevex.loyalty.tools.httprequest.response.InquireCurrentDataResponse;
import com.soldevex.loyalty.tools.httprequest.response.LoginResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.HashMap;
import java.util.List;

public class LoginListener implements Response.ErrorListener, Response.Listener<LoginResponse> {
    /**
     * Used only to send the Verification_Code_Error analytics event when a pin login fails.
     */
    public NetcoreUtils nc = new NetcoreUtils();
    /**
     * Codes given to error(int). ERROR_ON_ACCOUNT_DETAILS (4), ERROR_ON_WIFI (5) and the literal
     * 404 also come through here, and they do not clash with these values.
     */
    public static final int ERROR_TIMEOUT = 100;
    public static final int ERROR_DEVICE_ID = 101;
    public static final int ERROR_DEVICE_ID_LIMIT = 102;

    public static final int ERROR_ON_LOGIN = 3; // default error
    public static final int ERROR_ON_EMAIL_LOGIN = 8;
    public static final int MEMBER_NOT_FOUND = 2;
    public static final int ERROR_UNAUTHORIZED = 17;
    /**
     * Not final because onResponse swaps it for the normalized number before storing it.
     */
    private String mobileNumber;
    private final String pin;
    private final String email;
    /**
     * Set to null once the login chain reports, but the two helper listeners keep their own
     * reference from the constructor.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Exactly one of listener and errorListener is non-null after construction: the private
     * constructor sets listener and the public six-argument one sets errorListener.
     */
    private Done listener;
    private DoneErrorMessage errorListener;
    private final Context context;

    /**
     * Counts failed account-details attempts. With count++ < 3, failures 1 to 3 each retry and
     * failure 4 reports an error, so at most four requests are made.
     */
    private int count = 0;

    /**
     * Both helpers are built with a null Done, so they only persist data and their own callbacks
     * do nothing; this class does the reporting.
     */
    private final RefreshAccountListener refreshAccountDetails;
    private final RefreshWifiListener wifiDetails;


    /**
     * The second step of the chain: stores the account details, then asks for current data, and
     * reports only after that third request ends.
     */
    private final Response.Listener<AccountResponse> successfulRefreshAccountListener = new Response.Listener<AccountResponse>() {
        @Override
        public void onResponse(AccountResponse response) {
            refreshAccountDetails.onResponse(response);
            CliqqAPI.getInstance(context).inquireCurrentData(new Response.Listener<InquireCurrentDataResponse>() {
                @Override
                public void onResponse(InquireCurrentDataResponse response) {
                    // wifiDetails has no callback, so a BLOCKED response reports nothing there,
                    // and this path still calls done().
                    wifiDetails.onResponse(response);
                    done();
                    // Cleared after done() because done() reads listener to choose which callback
                    // to call.
                    listener = null;
                    databaseHelper = null;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    wifiDetails.onErrorResponse(error);
                    // error(int) sends this to the Done callback if there is one, otherwise to the
                    // DoneErrorMessage one.
                    error(RefreshWifiListener.ERROR_ON_WIFI);
                    listener = null;
                    databaseHelper = null;
                }
            });
        }
    };

    /**
     * Refers to itself and to the success handler, so a retry goes back through the same success
     * and failure path.
     */
    private final Response.ErrorListener failedRefreshAccountListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Retry fetching the account details a few times before giving up
            if (count++ < 3) {
                // Retries use getAccountDetails, while the first attempt in onResponse uses
                // getAccountDetailsAfterLogin.
                CliqqAPI.getInstance(context).getAccountDetails(successfulRefreshAccountListener, failedRefreshAccountListener);
            } else {
                // refreshAccountDetails has no callback, so this call only bumps its own counter.
                refreshAccountDetails.onErrorResponse(error);
                error(RefreshAccountListener.ERROR_ON_ACCOUNT_DETAILS);
                listener = null;
                databaseHelper = null;
            }
        }
    };

    /**
     * Leaves mobile number, pin and email null. The number then comes from the login response, the
     * stored pin is kept, and failures skip the analytics event and the email branch.
     */
    public LoginListener(DatabaseHelper databaseHelper, Done onSuccess, Context context) {
        this(null, null, null, databaseHelper, onSuccess, context);
    }

    /**
     * Favours the Done callback; the DoneErrorMessage one is used only when no Done was given.
     */
    private void done() {
        if (listener != null) {
            listener.done();
        } else if (errorListener != null) {
            errorListener.done();
        }
    }

    /**
     * Only DoneErrorMessage callers can receive a raw server message; Done callers get
     * ERROR_ON_LOGIN from this overload.
     */
    private void error(String message) {
        if (errorListener != null) {
            errorListener.error(message);
        } else if (listener != null) {
            listener.error(ERROR_ON_LOGIN);
        }
    }

    /**
     * Sends numeric codes to whichever callback is set, favouring Done.
     */
    private void error(int errorCode) {
        if (listener != null) {
            listener.error(errorCode);
        } else if (errorListener != null) {
            errorListener.error(errorCode);
        }
    }


    /**
     * Checks run in a fixed order: CliqqVolleyError 400/401 text checks, then timeout, then
     * unauthorized, then not found, then the email/message fallback. The first match reports and
     * returns.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // For a CliqqVolleyError this is replaced by the dialog message. Either may be null, and
        // each contains() below then throws into an empty catch and is skipped. Example: null
        // message, no email → every check skipped → ERROR_ON_LOGIN.
        String message = error.getMessage();

        HashMap<String, Object> properties;
        if (error instanceof CliqqVolleyError) {
            CliqqVolleyError cliqqError = (CliqqVolleyError) error;
            message = cliqqError.getDialogMessage();
            // Any exception here, such as a null dialog message, is swallowed and control falls
            // through to the generic checks below.
            try {
                properties = new HashMap<>();
                // Only that a pin was entered is tracked, never the pin itself.
                properties.put("4-digit-code", "Y");
                // Fixed values that do not depend on the actual error.
                properties.put("user_found", "N");
                properties.put("server_response", "N");
                properties.put("server_timeout", "N");
                properties.put("internet_connection", "N");
                properties.put("error", "AUTHENTICATION");
                // Social logins carry no pin and are not tracked as code errors.
                if (pin != null) nc.trackEvent("Verification_Code_Error", properties);
                // Only 400 and 401 are classified here and return; other statuses fall through to
                // the generic checks with the dialog message.
                if (cliqqError.getResponseStatus() == 400 || cliqqError.getResponseStatus() == 401) {
                    // A case-sensitive match on the whole sentence, unlike the lowercased checks
                    // after it.
                    if (message.contains("You have reached the maximum number of registered CLiQQ accounts. Please call our customer care hotline at (000) 555-0100 for more details.")) {
                        error(ERROR_DEVICE_ID_LIMIT);
                    } else if (message.toLowerCase().contains("the app is not compatible with your device.")) {
                        error(ERROR_DEVICE_ID);
                    } else if (message.toLowerCase().contains("not found")) {
                        error(MEMBER_NOT_FOUND);
                    } else {
                        error(ERROR_ON_LOGIN);
                    }
                    return;
                }
            } catch (Exception e) {

            }
        }

        // Logs with a null message and the VolleyError as the throwable.
        Log.e("LoginListener", null, error);
        try {
            // Case-sensitive substring match.
            if (message.contains("Gateway Time-out")) {
                error(ERROR_TIMEOUT);
                return;
            }
        } catch (Exception e) {
        }

        try {
            // "Unauthorized" is matched case-sensitively; the access-token phrase is matched
            // case-insensitively.
            if (message.contains("Unauthorized") || message.toLowerCase().contains("failed to generate access token")) {
                error(ERROR_UNAUTHORIZED);
                return;
            }
        } catch (Exception e) {
        }

        try {
            if (message.contains("not found")) {
                error(MEMBER_NOT_FOUND);
                return;
            }
        } catch (Exception e) {
        }

        // Email logins always end with ERROR_ON_EMAIL_LOGIN here and never receive the raw
        // message.
        if (email != null) {
            error(ERROR_ON_EMAIL_LOGIN);
        } else {
            if (message == null || message.isEmpty()) {
                error(ERROR_ON_LOGIN);
            } else {
                // A Done caller gets ERROR_ON_LOGIN instead of this text, because of how
                // error(String) works.
                error(message);
            }
        }
    }

    private LoginListener(String mobileNumber, String pin, String email, DatabaseHelper databaseHelper, Done onSuccess, Context context) {
        this.mobileNumber = mobileNumber;
        this.pin = pin;
        this.email = email;
        this.databaseHelper = databaseHelper;
        this.listener = onSuccess;
        this.context = context;

        // Both helpers get the same databaseHelper and a null Done, so they share the database but
        // never call back.
        this.refreshAccountDetails = new RefreshAccountListener(databaseHelper, null);
        this.wifiDetails = new RefreshWifiListener(null, databaseHelper);
    }

    public LoginListener(String mobileNumber, String pin, String email, DatabaseHelper databaseHelper,
                         DoneErrorMessage onSuccess, Context context) {
        this.mobileNumber = mobileNumber;
        this.pin = pin;
        this.email = email;
        this.databaseHelper = databaseHelper;
        this.errorListener = onSuccess;
        this.context = context;

        this.refreshAccountDetails = new RefreshAccountListener(databaseHelper, null);
        this.wifiDetails = new RefreshWifiListener(null, databaseHelper);
    }

    @Override
    public void onResponse(LoginResponse response) {
        if (response != null) {
            try {
                // Raw DAOs; the rows are cast to Account and AccountV2 below.
                Dao accountDao = databaseHelper.getDao(Account.class);
                Dao accountV2Dao = databaseHelper.getDao(AccountV2.class);

                List accountList = accountDao.queryForAll();
                List accountV2List = accountV2Dao.queryForAll();


                Account Account = null;
                AccountV2 AccountV2 = null;

                // Only the first row is used, and it is forced to id 1 below, so each table holds
                // a single account.
                if (accountList.size() > 0)
                    Account = (Account) accountList.get(0);

                if (accountV2List.size() > 0) {
                    AccountV2 = (AccountV2) accountV2List.get(0);

                }

                if (Account == null)
                    Account = new Account();

                if (AccountV2 == null)
                    AccountV2 = new AccountV2();
                // Each value is written to both Account and AccountV2 so the two tables stay the
                // same.
                Account.setGcmProjectID(response.gcmProjectId);
                AccountV2.setGcmProjectID(response.gcmProjectId);

                Account.setAccessToken(response.token);
                AccountV2.setAccessToken(response.token);
                // The token is also cached so later requests can read it without the database.
                CacheManager.setAccessToken(response.token);

                // The caller's number wins. Example: the three-argument constructor leaves it
                // null, so the number from the login response is normalized and stored.
                if (mobileNumber != null && !mobileNumber.isEmpty())
                    mobileNumber = AccountManager.normalizeMobileNumber(mobileNumber);
                else
                    mobileNumber = AccountManager.normalizeMobileNumber(response.mobileNumber);

                // A null or empty email leaves the stored email unchanged.
                if (email != null && !email.isEmpty()) {
                    Account.setEmail(email);
                    AccountV2.setEmail(email);
                }


                Account.setMobileNumber(mobileNumber);
                AccountV2.setMobileNumber(mobileNumber);
                CacheManager.setMobileNumber(mobileNumber);
                // Social and three-argument logins have a null pin, so the stored pin is kept.
                if (pin != null) {
                    Account.setPin(pin);
                    AccountV2.setPin(pin);
                }

                accountDao.createOrUpdate(Account);
                accountV2Dao.createOrUpdate(AccountV2);

                // Called after createOrUpdate, so a newly created row also ends up with id 1.
                accountDao.updateId(Account, 1);
                accountV2Dao.updateId(AccountV2, 1);


                //Turn on wifi settings
                databaseHelper.updateConfig("wifi_preference", String.valueOf(true));

            } catch (Exception e) {

                // A failed save is only printed, and the account-details request below still runs.
                e.printStackTrace();

            }

            // A separate try, so the details request is sent even if the local save above failed.
            try {
                CliqqAPI.getInstance(context).getAccountDetailsAfterLogin(successfulRefreshAccountListener, failedRefreshAccountListener);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }else {
            // A null response is reported as the plain number 404 through error(int), and the
            // fields are not cleared.
            error(404);
        }
    }
}
