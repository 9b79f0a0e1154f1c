/*
 * Handles signing a user out, loading the single stored account row, and reformatting mobile
 * numbers for different services. logOut is the entry point: it clears the saved verification
 * code, shows a progress dialog and loads the account. It unregisters the push registration id,
 * then calls the Facebook or the standard server logout depending on whether the account has a
 * PIN. Both logout paths finish in finalizeLogout, from success and error callbacks alike.
 * finalizeLogout records the logout, wipes local tables and cache, closes the dialog and sends the
 * user to LoginActivity. The progress dialog is static state shared between logOut and
 * finalizeLogout.
 */
package com.soldevex.loyalty.Models.facade;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.pritanor.android.Smartech;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.account.LoginActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AccountManager {

    /**
     * Shared analytics helper used to send the logout event in finalizeLogout.
     */
    public static NetcoreUtils nc = new NetcoreUtils();
    /**
     * Crashlytics instance used as a breadcrumb log and exception recorder across the whole logout
     * flow.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Shared by logOut and finalizeLogout; it stays null if the dialog could not be shown, and
     * finalizeLogout then skips the dismiss call.
     */
    private static ProgressDialog progressDialog;

    /**
     * Signs out of the Facebook SDK at once, then asks the server to end the Facebook session for
     * the stored mobile number. Either server callback passes the original exception on to
     * finalizeLogout. No request is sent when CliqqAPI.getInstance returns null.
     */
    private static void facebookLogout(final CliqqActivity activity, final Context context, @Nullable final CliqqException e) throws ClosedDatabaseHelperException {
        crashlytics.log("Beginning FB Logout.");

        final Account account = AccountManager.getInstance(activity.getHelper());
        crashlytics.log("Initializing Facebook SDK.");
        LoginManager.getInstance().logOut();

        final ResponseListenerAdapter<MessageResponse> listener = new ResponseListenerAdapter<MessageResponse>() {
            @Override
            public void onReceiveErrorResponse(VolleyError error) {
                if(error instanceof CliqqVolleyError) {
                    crashlytics.log("FB Logout failed");
                    crashlytics.recordException(error);
                    ((CliqqVolleyError) error).log();
                }
                // A failed server call still finishes the local logout, so the user reaches the
                // login screen either way.
                finalizeLogout(activity, e);
            }

            @Override
            public void onReceiveResponse(MessageResponse response) {
                crashlytics.log("FB Logout response was " + response);
                finalizeLogout(activity, e);
            }
        };
        CliqqAPI api = CliqqAPI.getInstance(activity);
        if (api != null) api.fbLogout(account == null ? null : account.getMobileNumber(), listener, listener);
    }

    /**
     * Completes logout on the device in a fixed order: analytics, local data wipe, Facebook
     * sign-out, then dialog dismissal and navigation. Each risky step sits in its own try block so
     * one failure cannot stop the later steps.
     */
    private static void finalizeLogout(final CliqqActivity activity, @Nullable CliqqException e) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // Read before logout() runs, because CacheManager.reset there would clear the number
        // needed for the analytics event below.
        String mobileNumber = CacheManager.getMobileNumber();

        // put an exception here if there is any to display an error in case there was an issue with logging out.
        if (e != null) intent.putExtra("error", e);

        // Clearing the top and starting a new task means the login screen does not open on top of
        // the screens that were in use.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The Smartech client is built from the Facebook SDK's application context, which is held
        // only through a weak reference.
        Smartech smartech = Smartech.getInstance(new WeakReference<>(FacebookSdk.getApplicationContext()));
        smartech.logoutAndClearUserIdentity(false);   //Cleaning user identity on Logout.
        HashMap<String, Object> dataMap = new HashMap<>();
        dataMap.put("mobile_number", mobileNumber);
        nc.trackEvent("Logout_Success", dataMap);

        // Drop all SQL tables and their rows.
        try {
            final DatabaseHelper helper = activity.getHelper();
            crashlytics.log("logging out " + activity.getClass().getSimpleName() + ".");
            // Failures while wiping data are recorded and swallowed so the user is still
            // redirected below.
            logout(helper);
        } catch (Exception exe) {
            crashlytics.recordException(exe);
            exe.printStackTrace();
        }

       try {
           // Facebook logout is attempted only when both a current access token and a current
           // profile exist.
           if (AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null) {
               LoginManager.getInstance().logOut();
           }
       } catch (FacebookSdkNotInitializedException exe) {
           crashlytics.log("The user could not be logged out successfully because the facebook sdk was not initialized.");
           crashlytics.recordException(exe);
       } catch (Exception exe) {
           crashlytics.log("Finalized logout failed for some reason.");
           crashlytics.recordException(exe);
           exe.printStackTrace();
       } finally {
           // The finally block dismisses the dialog and starts LoginActivity whatever happened
           // above, and any exception from these calls is ignored.
           try {
               if (progressDialog != null) progressDialog.dismiss();
               activity.startActivity(intent);
               activity.finish();
           } catch (Exception exe) {}
       }
    }

    /**
     * Returns the Account row with id 1, the single stored account. It returns null when no such
     * row exists or when the lookup throws.
     */
    public static Account getInstance(final DatabaseHelper helper) {
        try {
            return helper.<Dao<Account, Integer>, Account>getDao(Account.class).queryForId(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getInstance, against the AccountV2 table, with id 1 and null on absence or
     * error.
     */
    public static AccountV2 getInstanceV2(final DatabaseHelper helper) {
        try {
            return helper.<Dao<AccountV2, Integer>, AccountV2>getDao(AccountV2.class).queryForId(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Entry point for signing out. The exception e is not thrown; it is passed to finalizeLogout
     * so LoginActivity can show it.
     */
    public static void logOut(final CliqqActivity activity, final CliqqException e) {
        final Context context = activity.getApplicationContext();
        try {
            // Clears the saved verification code so it does not survive into the next login.
            CliqqApp.saveToPref(activity, "last_verif_code", null);

            Account account = AccountManager.getInstance(activity.getHelper());
            try {
                // If the dialog cannot be shown, for example because the activity is finishing,
                // the error is printed and logout continues without it.
                progressDialog = ProgressDialog.show(activity, "Signing out", "Please wait while we sign you out.", true);
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if(account == null) {
                // A missing account row skips the server calls: the throw goes to the catch below,
                // which finalizes locally.
                throw new Exception("Your local account data is corrupted. Please log in again.");
            } else {
                unlinkGcmId(activity);
                String pin = account.getPin();
                // A null or empty PIN marks an account that signed in through Facebook. Any
                // non-empty PIN takes the standard path.
                boolean facebookAccount = pin == null || pin.isEmpty();
                if (facebookAccount) {
                    facebookLogout(activity, context, e);
                } else {
                    standardLogout(activity, e);
                }
            }
        } catch (Exception ex) {
            // The custom key holds a fixed value and is overwritten with the error text when the
            // exception has a message.
            crashlytics.setCustomKey("Log out", "42");
            if (ex.getMessage() != null) {
                crashlytics.setCustomKey("Log out", "Error: " + ex.getMessage());
            }
            // The caller's exception e is forwarded here, not the local failure ex, which is only
            // recorded in Crashlytics.
            finalizeLogout(activity, e);
        }
    }

    /**
     * Clears every SQL table and the cache but keeps profile pictures. For each profile name it
     * saves the picture first, then wipes everything, then writes the pictures back by the same
     * index. With profiles {A, B}, the pictures of A and B are read, both are lost by reset, and
     * both are restored.
     */
    private static void logout(final DatabaseHelper helper) {
        crashlytics.log("SQL data cleared. Cache data reset.");

        String[] allProfiles = CacheManager.getAllProfiles();
        String[] allProfilepics = null;
        if(allProfiles != null) {
            allProfilepics = new String[allProfiles.length];
            for(int i = 0; i < allProfiles.length; i++) {
                allProfilepics[i] = CacheManager.getProfilePicture(allProfiles[i]);
            }
        }

        helper.clearAllTables();
        CacheManager.reset();

        if(allProfiles != null && allProfilepics != null) {
            for (int i = 0; i < allProfiles.length; i++) {
                CacheManager.setProfilePicture(allProfiles[i], allProfilepics[i]);
            }
        }
    }

    /**
     * Clears only the wallet cache and wallet configuration, leaving the account and other tables
     * in place.
     */
    public static void logoutToWallet(DatabaseHelper helper) {
        CacheManager.resetWalletCache();
        helper.clearWalletConfig();
    }

    @Nullable
    public static String mobileNumberForOpenPoints(String number) {
        // Strips every non-digit and then turns a leading 63 into +63. For example "(63)
        // 900-000-0000" becomes "639000000000" and then "+639000000000". Numbers starting with 0
        // keep that 0. The replaceAll of \\D already covers the earlier character removals.
        return number == null ? null
                : number.replace("(", "")
                .replace(")", "")
                .replace(" ", "")
                .replace("-", "")
                .replaceAll("\\D", "")
                .replaceFirst("^63", "+63")
                ;
    }

    @Nullable
    public static String normalizeMobileNumber(String number) {
        // Strips every non-digit and replaces a single leading 0 with 63. For example "0900 000
        // 0000" becomes "09000000000" and then "639000000000". Input already starting with 63 is
        // left as digits only.
        return number == null ? null
                : number.replace("(", "")
                .replace(")", "")
                .replace(" ", "")
                .replace("-", "")
                .replaceAll("\\D", "")
                .replaceFirst("^0", "63")
                ;
    }

    @Nullable
    public static String normalizeMobileNumberForPadala(String number) {
        // The reverse of normalizeMobileNumber: after stripping non-digits, a leading 63 becomes
        // 0. For example "+63 900 000 0000" becomes "639000000000" and then "09000000000".
        return number == null ? null
                : number.replace("(", "")
                .replace(")", "")
                .replace(" ", "")
                .replace("-", "")
                .replaceAll("\\D", "")
                .replaceFirst("^63", "0")
                ;
    }

    /**
     * Sends the stored mobile number and PIN to the server logout endpoint, passing nulls if the
     * account row is gone. Both callbacks end in finalizeLogout, so the local wipe happens whether
     * or not the server accepts the request.
     */
    private static void standardLogout(final CliqqActivity activity, @Nullable CliqqException e) throws ClosedDatabaseHelperException {
        final Account account = AccountManager.getInstance(activity.getHelper());
        ResponseListenerAdapter<MessageResponse> listener = new ResponseListenerAdapter<MessageResponse>() {
            @Override
            public void onReceiveErrorResponse(VolleyError error) {
                if(error instanceof CliqqVolleyError) {
                    crashlytics.recordException(error);
                    ((CliqqVolleyError) error).log();
                }
                finalizeLogout(activity, e);
            }

            @Override
            public void onReceiveResponse(MessageResponse response) {
                finalizeLogout(activity, e);
            }
        };
        CliqqAPI api = CliqqAPI.getInstance(activity);
        if (api != null) api.logout(
                account == null ? null : account.getMobileNumber(),
                account == null ? null : account.getPin(),
                listener,
                listener);
    }

    /**
     * Reads the push registration id from the preferences file named after the package and, if one
     * is stored, asks the server to unregister it for this mobile number. The result only gets
     * logged; logOut does not wait for it before choosing a logout path.
     */
    private static void unlinkGcmId(final CliqqActivity activity) throws ClosedDatabaseHelperException {
        Account account = AccountManager.getInstance(activity.getHelper());
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        String gcmRegistrationId = prefs.getString("registration_id", "");

        // An empty id, which is also the default when the key is missing, means there is nothing
        // to unregister and no request is made.
        if(!gcmRegistrationId.isEmpty()) {
            Log.i("gcm registrationd id", gcmRegistrationId);

            CliqqAPI api = CliqqAPI.getInstance(activity);
            if (api != null) api.unregisterGcmId(
                    account == null ? null : account.getMobileNumber(),
                    gcmRegistrationId,
                    unregisterGCMListener,
                    unregisterGCMListener);
        }
    }

    /**
     * The error callback logs details only when the error is a CliqqVolleyError.
     */
    private static final ResponseListenerAdapter<MessageResponse> unregisterGCMListener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveErrorResponse(VolleyError e) {
            // Both callbacks only log; they do not touch the logout flow.
            if (e instanceof CliqqVolleyError) ((CliqqVolleyError) e).log();
            crashlytics.log("The user's GCM ID could not be unlinked.");
        }

        @Override
        public void onReceiveResponse(MessageResponse response) {
            Log.i("unlink gcm id", "Successfully unlink gcm id");
            crashlytics.log("The user's GCM ID was successfully unlinked.");
        }
    };
}
