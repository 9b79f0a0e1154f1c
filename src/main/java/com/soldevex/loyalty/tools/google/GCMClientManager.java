/*
 * Registers this device's push token with the backend once a logged-in account exists. initialize
 * needs a context that implements ORMHelper and an account with an access token, then calls
 * registerIfNeeded. registerIfNeeded checks Play Services and reads a token cached in
 * SharedPreferences for the current app version. Without one, SendTokenToServerTask fetches a
 * Firebase instance ID token, stores it, and calls the handler. The handler sends the token to the
 * API only while the "gcm_initialized" cache flag is not true. The result flows through
 * gcmRegisterListener to initializeListener, which sets that flag on success so later
 * initialisations skip the upload.
 */
package com.soldevex.loyalty.tools.google;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.interfaces.ORMHelper;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.lang.ref.WeakReference;

public class GCMClientManager {

    /**
     * SharedPreferences key under which the token is stored next to the app version it was saved
     * with.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code the Play Services error dialog returns with when it finishes.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "GCMClientManager";
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * The account's GCM project ID when one is available and non-empty. Otherwise it keeps the
     * literal set in the constructor.
     */
    private final String projectNumber;
    /**
     * Only a successful upload sets "gcm_initialized" to "true". A failure leaves the flag unset,
     * so the next initialize uploads again.
     */
    private final ResponseListenerAdapter<Boolean> initializeListener = new ResponseListenerAdapter<Boolean>() {
        @Override
        public void onReceiveResponse(Boolean success) {
            if (success) {
                Log.i(TAG, "GCM initialized");

                Log.i(TAG, "We were able to successfully register your GCM id to the CLiQQ account.");
                CacheManager.put("gcm_initialized", String.valueOf(true));
            } else {
                Log.i(TAG, "GCM not initialized");
                Log.i(TAG, "Google Cloud Messaging (GCM) was not properly initialized during your sign in.");
            }
        }
    };
    /**
     * Both the network error and the success reply end up as the boolean outcome given to
     * initializeListener.
     */
    private final ResponseListenerAdapter<MessageResponse> gcmRegisterListener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveErrorResponse(VolleyError volleyError) {
            Log.e(TAG, "Failed registering GCM with Redemption Host", volleyError);
            initializeListener.onResponse(false);
        }

        @Override
        public void onReceiveResponse(MessageResponse response) {
            Log.i(TAG, "GCM successfully registered with Redemption Host.");
            initializeListener.onResponse(true);
        }
    };
    private GoogleCloudMessaging gcm;
    /**
     * Token read from preferences by registerIfNeeded. It is "" when there is none or when the app
     * version changed.
     */
    private String regid;
    /**
     * Must be an ORMHelper for the account lookups in the constructor and initialize. onDestroy
     * sets it to null.
     */
    private Context context;


    public GCMClientManager(Context context) {
        this.context = context;
        gcm = GoogleCloudMessaging.getInstance(context);

        String projectNumber = "YOUR_GCM_PROJECT_NUMBER";

        // Any other kind of context, or any exception in the lookup, keeps the default project
        // number.
        if (context instanceof ORMHelper) {
            try {
                DatabaseHelper helper = ((ORMHelper) context).getHelper();
                // A null helper is only logged. The lookup still runs, and whatever it throws is
                // caught below.
                if (helper == null) {
                    crashlytics.log("This is an urgent issue; The GCMClientManager has no reference to a database helper because the context did not provide it.");
                }
                Account account = AccountManager.getInstance(helper);
                if (account == null) {
                    crashlytics.log("There was no account logged in; Could not perform GCM initialization.");
                }
                if (account != null && !account.getGcmProjectID().isEmpty()) {
                    projectNumber = account.getGcmProjectID();
                }
            } catch (Exception e) {
                crashlytics.recordException(e);
                e.printStackTrace();
            }
        }
        this.projectNumber = projectNumber;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after the package of the context passed in, but it is
        // opened through the stored context.
        return getContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The version code stored next to the token, which getRegistrationId compares to
            // invalidate it after an update.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private Context getContext() {
        return context;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // The resolution dialog is shown only for a live Activity context. Any other context just
        // logs. Exceptions and VerifyError, such as Play Services classes failing to load, also
        // count as unavailable.
        try {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int resultCode = api.isGooglePlayServicesAvailable(getContext());
            if (resultCode != ConnectionResult.SUCCESS) {
                if (api.isUserResolvableError(resultCode)) {
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (!activity.isFinishing()) {
                            api.getErrorDialog(activity, resultCode,
                                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
                        }
                    } else {
                        Log.i(TAG, "The user has not yet installed Google Play Services.");
                    }
                } else {
                    Log.i(TAG, "This device is not supported.");
                }
                return false;
            }
            return true;
        } catch (Exception | VerifyError e) {
            return false;
        }
    }

    /**
     * Returns "" for a null context, a missing token or a version mismatch. For example, a token
     * saved at version 41 read at version 42 gives "". The Integer.MIN_VALUE default means a token
     * with no stored version never matches.
     */
    private String getRegistrationId(Context context) {
        if (context != null) {
            final SharedPreferences prefs = getGCMPreferences(context);
            String registrationId = prefs.getString(PROPERTY_REG_ID, "");
            if (registrationId.isEmpty()) {
                Log.i(TAG, "Registration not found.");
                return "";
            }
            // Check if app was updated; if so, the stored registration ID is
            // not used since it is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                return "";
            }
            return registrationId;
        }

        return "";
    }

    /**
     * Without Play Services the handler is never called, so nothing is uploaded on this attempt.
     */
    private void registerIfNeeded(RegistrationCompletedHandler handler) {

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            regid = getRegistrationId(getContext());
            if (regid.isEmpty()) {
                registerInBackground(handler);
            } else {
                Log.i(TAG, "GCM Registration with Google is no longer needed; You already have a GCM registration ID.");
                Log.i(TAG, regid);
                // A cached token reaches the handler synchronously on the caller's thread, with
                // isNewRegistration false.
                handler.onSuccess(regid, false);
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void registerInBackground(RegistrationCompletedHandler handler) {

        // Runs on the thread pool executor, so it does not queue behind other AsyncTasks on the
        // serial executor.
        new SendTokenToServerTask(this, regid, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        if (context != null) {
            final SharedPreferences prefs = getGCMPreferences(context);
            int appVersion = getAppVersion(context);
            Log.i(TAG, "Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.apply();
        }
    }

    /**
     * Does nothing unless the context is an ORMHelper and the account has a non-null access token.
     * Exceptions from the lookup are recorded and swallowed.
     */
    public void initialize() {
        RegistrationCompletedHandler handler = new RegistrationCompletedHandler() {
            @Override
            public void onFailure(String errorMessage) {
                super.onFailure(errorMessage);
                System.out.println("GCM ERROR");

            }

            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {

                // Boolean.valueOf gives false for null or any text other than "true" in any case,
                // so a missing flag triggers the upload.
                Boolean gcmInitialized = Boolean.valueOf(CacheManager.get("gcm_initialized"));
                if (!gcmInitialized) {
                    System.out.println("initializing GCM");
                    CliqqAPI.getInstance(getContext()).registerGcmId(registrationId, gcmRegisterListener, gcmRegisterListener);
                }
            }
        };

        if (context instanceof ORMHelper) {
            try {

                Account account = AccountManager.getInstance(((ORMHelper) context).getHelper());
                if (account != null && account.getAccessToken() != null) {
                    registerIfNeeded(handler);
                }
            } catch (Exception e) {
                crashlytics.recordException(e);
                e.printStackTrace();
            }
        }


    }

    /**
     * After this, storeRegistrationId skips writing and getRegistrationId returns "" because the
     * context is null.
     */
    public void onDestroy() {
        context = null;
        gcm = null;
    }

    /**
     * Subclasses must handle success. Failure only logs unless overridden.
     */
    public abstract static class RegistrationCompletedHandler {
        public abstract void onSuccess(String registrationId, boolean isNewRegistration);

        public void onFailure(String ex) {
            Log.e(TAG, ex);
        }
    }


    /**
     * Holds the manager through a WeakReference. If the manager has been collected when the token
     * arrives, the token is neither stored nor passed to onSuccess.
     */
    public static class SendTokenToServerTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<GCMClientManager> activityReference;
        private String regid;
        private RegistrationCompletedHandler handler;


        public SendTokenToServerTask(GCMClientManager context, String regid, RegistrationCompletedHandler handler) {
            activityReference = new WeakReference<>(context);
            this.regid = regid;
            this.handler = handler;
        }

        @Override
        public Void doInBackground(Void... arg0) {
            // retries runs 1 to 3, so at most three token requests are issued. The loop exits
            // early only if regid is already non-empty at the top. The listener fills it in
            // asynchronously, so each listener that fires stores the token and calls onSuccess.
            int retries = 1;

            while (true) {
                if (regid != null && !regid.isEmpty()) {
                    break;
                }
                if (retries > 3) {
                    break;
                }
                try {
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
                        // regid is assigned even when the token is empty, and an empty token is
                        // reported through onFailure.
                        if (!(regid = instanceIdResult.getToken()).isEmpty()) {
                            Log.i(TAG, regid);

                            if (activityReference != null && activityReference.get() != null) {
                                activityReference.get().storeRegistrationId(activityReference.get().getContext(), regid);
                                handler.onSuccess(regid, true);
                            }
                        } else {
                            handler.onFailure("Error in getting FCM token");
                        }
                    });

                } catch (Exception e) {
                    // Only exceptions thrown while starting the request land here. The loop still
                    // goes on to the next attempt.
                    handler.onFailure("Error :" + e.getMessage());
                }
                retries++;
            }

            return null;
        }
    }
}
