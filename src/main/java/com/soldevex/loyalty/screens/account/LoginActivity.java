/*
 * Runs the sign-in screen. The mobile number path requests a verification code and then hands off
 * to PinActivity. Facebook and Google sign-in go through the backend, and either may ask the user
 * to link a mobile number, which rejoins the same verification-code path. Shared fields carry the
 * login state between the dialog callbacks and the requests they start: mobileNumber,
 * facebookToken, googleToken, googleEmail and finalDbAccount. Each must be set before
 * requestVerificationCode or updateProfile runs. A non-cancelable progress dialog, together with
 * disableButtons and enableButtons, blocks double submission. Every successful login ends in
 * goToHome, and onStop cancels pending login requests.
 */
package com.soldevex.loyalty.screens.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritanor.android.Smartech;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.CustomClasses.CustomTextWatcher;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.FacebookLoginListener;
import com.soldevex.loyalty.Listeners.GoogleLoginListener;
import com.soldevex.loyalty.Listeners.RefreshWifiListener;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.SplashScreen;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.service.DeviceIdCheckerService;
import com.soldevex.loyalty.service.FacebookEventHandlerService;
import com.soldevex.loyalty.service.LogHandlerService;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.PrefixedEditText;
import com.soldevex.loyalty.tools.WifiManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.google.GCMClientManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetVerificationCodeRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.facebook.FbLoginRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.login.PostLoginRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import io.evdezo.hanselsdk.Evdezo;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * The activity is its own click listener for the login views and the Google button. It is also the
 * Facebook callback that setupFacebookLogin registers on the login button. Google results arrive
 * through onActivityResult with request code 3.
 */
public class LoginActivity extends DataActivity implements View.OnClickListener, FacebookCallback<LoginResult> {

    /**
     * A single static Crashlytics handle used for breadcrumbs and custom keys across the login
     * flow.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Handles the reply to updateProfile. A 200 status whose handle call returns true saves
     * finalDbAccount locally and goes home. A 200 whose handle returns false only closes the
     * progress dialog. Any other status, or any exception (including a failed DB update), opens
     * failUpdatingProfile's retry-or-skip dialog.
     */
    private final ResponseListenerAdapter<MessageResponse> updateProfileListener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            hideDialog();
            failUpdatingProfile();
        }

        @Override
        public void onReceiveResponse(MessageResponse response) {
            try {
                if (response.status == 200) {
                    hideDialog();
                    // If validate throws here, the catch below treats it as a failed update.
                    NoNetworkResponseException.validate(LoginActivity.this, "Update Profile", response);
                    if (response.handle(LoginActivity.this)) {
                        // finalDbAccount already holds the new email set by the YES button in
                        // handleSignInResult, so the saved row matches what was sent to the
                        // server.
                        getHelper().getDao(Account.class).update(finalDbAccount);
                        goToHome();
                    }
                } else {
                    failUpdatingProfile();
                }
            } catch (Exception e) {
                failUpdatingProfile();
            }
        }
    };
    private PrefixedEditText et_mobileNumber;
    private Button btn_login, btn_continue;
    private ImageView iv_cliqqLogo;
    private CallbackManager callbackManager;
    /**
     * Holds "0" plus the typed digits. It is set by onClick or by the link dialogs and read by the
     * verification request and the PinActivity extras. It is nulled after a social handoff or a
     * failed link attempt.
     */
    private String mobileNumber;
    /**
     * Non-null only while a Facebook account is being linked to a mobile number. continueToLogin
     * passes it to PinActivity and then clears it.
     */
    private String facebookToken;
    /**
     * Non-null only while a Google account is being linked. Its presence makes continueToLogin add
     * the Google extras, and makes a failed code request sign out of Google.
     */
    private String googleToken;
    private ImageButton googleButton;
    private FirebaseAuth mAuth;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * The Google account email. handleSignInResult compares it with the stored email, and
     * continueToLogin forwards it to PinActivity.
     */
    private String googleEmail;
    /**
     * Only the latest progress dialog is referenced. setProgressBarVisible calls hideDialog before
     * creating a new one, so the old one is cancelled first.
     */
    private ProgressDialog progressDialog;
    public NetcoreUtils nc = new NetcoreUtils();
    public DeviceIdCheckerService idCheckerService = new DeviceIdCheckerService();
    public ClevertapErrorHandlerService ces;
    /**
     * Created lazily in goToHome and released in onStop.
     */
    private GCMClientManager gcmClientManager;

    /**
     * The watchdog handler created by requestVerificationCode. Both reply callbacks clear its
     * pending callbacks.
     */
    private Handler loginHandler;
    /**
     * Places the login panel 120 px below its resting spot at zero opacity. After 1.6 s it slides
     * up and fades in over 500 ms. This runs on every onStart, so returning to the screen replays
     * the animation.
     */
    private void animate() {
        View view = findViewById(R.id.layout_login);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0);
            view.setTranslationY(120);
            new Handler().postDelayed(() -> {
                try {
                    // Errors are ignored because the view may no longer be attached by the time
                    // the delayed task runs.
                    view.animate().translationY(0).alpha(1).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
                } catch (Exception ignored) { }
            }, 1600);
        }
    }

    /**
     * Reports a successful login to CleverTap with device brand and model, OS, reverse-geocoded
     * location, time and mobile number. The property set depends on the method string, and an
     * unknown method string logs nothing.
     */
    private void clevertapEventHandler(String clevertapLogin) {
        CleverTapAPI cleverTapAPI = CleverTapAPI.getDefaultInstance(getApplicationContext());
        Date currentDate = Calendar.getInstance().getTime();
        String currentDevice = android.os.Build.BRAND.toUpperCase() + " " + android.os.Build.MODEL;
        String currentOSVersion = null;

        // Build.VERSION.BASE_OS exists only from API 23, so the OS version is read only on M and
        // later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            currentOSVersion = android.os.Build.VERSION.BASE_OS + " " + android.os.Build.VERSION.RELEASE;
        }

        if (cleverTapAPI != null) {
            String deviceLoc = null;
            // The location comes from CleverTap's cached value. A null location, an IOException or
            // an empty result leaves deviceLoc null.
            Location currentLocation = cleverTapAPI.getLocation();
            Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());

            if (currentLocation != null) {
                try {
                    // Asks for at most one address, and only its first address line is used.
                    List<Address> addresses = gcd.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
                    if (addresses.size() > 0) {
                        deviceLoc = addresses.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String OS =  "Android " + currentOSVersion;

            String [] firstParam = new String[]{"Device", "OS", "Location"};
            String [] secondParam = new String[]{currentDevice, OS, deviceLoc};
            String [] firstParam2 = new String[]{"Time", "Mobile Number"};
            String [] secondParam2 = new String[]{String.valueOf(currentDate), mobileNumber};

            // The facebook branch sends device, OS and location. The mobile_number branch sends
            // time and number. The google branch sends no properties.
            switch (clevertapLogin) {
                case "facebook":
                    LogHandlerService.logEvents(getApplicationContext(), "All", "App_Login_FB_Success", firstParam, secondParam);
                    break;
                case "mobile_number":
                    LogHandlerService.logEvents(getApplicationContext(),"Clevertap", "App_Login_FB_Success", firstParam2, secondParam2);
                    break;
                case "google":
                    LogHandlerService.logEvents(getApplicationContext(),"Clevertap", "App_Login_FB_Success", null, null);
                    break;
            }

        }
    }

    /**
     * Stamps the current time as last_verif_code, which requestPIN uses for its 45-minute resend
     * window. It then opens PinActivity with request code 2, the number and any social token. If
     * building the extras throws, the activity still starts with whatever extras were already
     * added.
     */
    private void continueToLogin() {
        Intent intent = new Intent(this, PinActivity.class);
        try {
            CliqqApp.saveToPref(this, "last_verif_code", DateUtils.dateToString(DateUtils.now()));
            intent.putExtra("mobileNumber", mobileNumber);
            // Tokens and the number are nulled right after they are copied, so a later plain
            // mobile login does not carry a stale social token.
            if (googleToken != null) {
                intent.putExtra("googleToken", googleToken);
                intent.putExtra("googleEmail", googleEmail);
                googleToken = null;
                mobileNumber = null;
                googleEmail = null;
            }

            if (facebookToken != null) {
                intent.putExtra("fbToken", facebookToken);
                facebookToken = null;
                mobileNumber = null;
            }

            // This breadcrumb is logged on every handoff, including the Continue choice in
            // errorInLogin after a timeout.
            crashlytics.log("Requesting verification code successful");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onActivityResult treats result code 2 as a request to start Google sign-in.
        startActivityForResult(intent, 2);
    }

    /**
     * The logo is disabled too, because onClick treats it as a login trigger.
     */
    private void disableButtons() {
        btn_login.setEnabled(false);
        btn_continue.setEnabled(false);
        iv_cliqqLogo.setEnabled(false);
        googleButton.setEnabled(false);
    }

    /**
     * Buttons are re-enabled before the dialog is built, so the user can retry even if creating or
     * showing the dialog fails.
     */
    private void displayException(Exception e) {
        enableButtons();

        try {
            Dialog dialog = DialogUtils.createExceptionMessageDialog(this, e);

            // Showing a dialog on a finishing activity can throw, so the dialog is shown only
            // while the activity is alive.
            if(dialog != null && !LoginActivity.this.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The snackbar is anchored to btn_login and shows the exception message.
     */
    private void displayExceptionInSnackBar(Exception e) {
        enableButtons();

        try {
            if(!LoginActivity.this.isFinishing()) {
                Snackbar.make(btn_login, e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e1) {
            e.printStackTrace();
        }
    }

    private void enableButtons() {
        btn_login.setEnabled(true);
        btn_continue.setEnabled(true);
        iv_cliqqLogo.setEnabled(true);
        googleButton.setEnabled(true);
    }

    /**
     * Reached from the 15-second watchdog or from a null verification reply. It first cancels any
     * in-flight verification request, so a late reply does not also act. It then offers Continue,
     * which goes to PinActivity and stamps a new time, or Cancel.
     */
    private void errorInLogin() {
        try {
            hideDialog();

            try {
                CliqqAPI.cancel(GetVerificationCodeRequest.class, getApplicationContext());
            } catch (Exception ignored) {}

            AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(LoginActivity.this,
                    "Error",
                    "There seems to be a problem. \n If you have received your verification code already, click 'Continue'; otherwise please try again.",
                    "Continue", "Cancel",
                    (dialog, id) -> continueToLogin(),
                    (dialog, id) -> {
                        // Cancel re-enables the buttons only when the app is marked visible.
                        // Otherwise the next onResume re-enables them.
                        if(CliqqApp.isActivityVisible()) {
                            enableButtons();
                            dialog.cancel();
                        }
                    });

            if(builder != null && !LoginActivity.this.isFinishing()) {
                builder.show();
            }
        } catch (Exception e) {
            enableButtons();
            e.printStackTrace();
        }
    }

    /**
     * The stored account chosen for an email update. It must be set before updateProfile sends it
     * and before updateProfileListener saves it.
     */
    private Account finalDbAccount;

    /**
     * Retry resends the same finalDbAccount through updateProfile. Skip goes home without saving
     * the new email locally.
     */
    private void failUpdatingProfile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Failed to update email address.");
        builder.setPositiveButton("Retry and Update", (dialog, which) -> {
            updateProfile();
        });

        builder.setNegativeButton("Skip and Login", (dialog, which) -> {
            goToHome();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fetches the listed Graph API fields for the logged-in user in the background. The result is
     * only turned into a Bundle and printed, and the backend login in onSuccess does not wait for
     * it.
     */
    private void getFBData(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                (object, response) -> {
                    Bundle bFacebookData = getFacebookData(object);
                    if (bFacebookData != null) {
                        System.out.print(bFacebookData.describeContents());
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Builds a Bundle from the Graph "me" JSON. A missing id, or a null object, ends in the catch
     * and returns an empty Bundle. A malformed picture URL returns null. Optional fields are
     * copied only when present.
     */
    private Bundle getFacebookData(JSONObject object) {
        Bundle bundle = new Bundle();

        try {
            String id = object.getString("id");
            try {
                URL profile_pic = new URL("https://graph.facebook.com/" + id + "/picture?type=large");
                Log.i("profile_pic", profile_pic + "");
                bundle.putString("profile_pic", profile_pic.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            bundle.putString("idFacebook", id);
            if (object.has("first_name"))
                bundle.putString("first_name", object.getString("first_name"));
            if (object.has("last_name"))
                bundle.putString("last_name", object.getString("last_name"));
            if (object.has("email"))
                bundle.putString("email", object.getString("email"));
            if (object.has("gender"))
                bundle.putString("gender", object.getString("gender"));

        } catch (Exception e) {
            Log.d("Facebook Bundle", "BUNDLE Exception : " + e.toString());
        }

        return bundle;
    }

    /**
     * Uses the cached mobile number as the user id for two analytics SDKs and starts push
     * registration. It then asks the API for current data. Both the success path and the error
     * path open MainActivity and finish, so a failed data fetch never blocks login.
     */
    private void goToHome() {
        String deviceid = CacheManager.getMobileNumber();

        Smartech.getInstance(new WeakReference<>(getApplicationContext())).login(deviceid);
        Evdezo.getUser().setUserId(deviceid);
        Log.i("netcore", "login?");
        // The manager is created once and reused, and onStop calls its onDestroy.
        if (gcmClientManager == null)
            gcmClientManager = new GCMClientManager(LoginActivity.this);
        gcmClientManager.initialize();

        setClevertapProfile();
        CliqqAPI.getInstance(LoginActivity.this).inquireCurrentData(response -> {
            try {
                // A closed database only loses the refreshed data. Navigation below still happens.
                new RefreshWifiListener(null, getHelper()).onResponse(response);
            } catch (ClosedDatabaseHelperException e) {
                e.printStackTrace();
            }

            MainActivity.start(LoginActivity.this);
            finish();
        }, error -> {
            System.out.println("Error in inquring wifi from login");
            MainActivity.start(LoginActivity.this);
            finish();
        });
    }

    /**
     * Google Play services must be available before the sign-in intent is launched. Request code 3
     * matches the branch in onActivityResult. Otherwise the buttons come back and the Play
     * services error dialog is shown with request code 4.
     */
    private void googleSignIn() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int status = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
        if (status == ConnectionResult.SUCCESS) {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 3);
        } else {
            enableButtons();
            googleAPI.getErrorDialog(this, status, 4).show();
        }
    }

    /**
     * Signs out of both the Google client and Firebase. The Google sign-out completes
     * asynchronously and its result is ignored.
     */
    private void googleSignOut() {
        mGoogleSignInClient.signOut().addOnCompleteListener(
                this, task -> {
                });
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Runs in three stages. First, getResult throws ApiException for a failed or cancelled
     * sign-in, handled at the bottom. Second, the Google ID token becomes a Firebase credential.
     * Third, after Firebase succeeds, the same ID token goes to the backend googleLogin, and
     * GoogleLoginListener reports back through doneListener. done may offer an email update, while
     * error maps backend codes to dialogs.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            setProgressBarVisible(true, "Logging in", "Please wait while we log you in...");
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // A null account gives an empty token string here instead of a NullPointerException.
            AuthCredential credential = GoogleAuthProvider.getCredential(account != null ? account.getIdToken() : "", null);
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful()) {
                            Done doneListener = new Done() {

                                @Override
                                public void done() {
                                    setProgressBarVisible(false, "Logging in", "Please wait while we log you in...");
                                    clevertapEventHandler("google");

                                    // If the stored account cannot be read, dbAccount stays null
                                    // and is treated as having no email, so login goes straight
                                    // home.
                                    Account dbAccount = null;
                                    try {
                                        dbAccount = AccountManager.getInstance(getHelper());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (account != null) {
                                            googleEmail = account.getEmail() != null
                                                    ? account.getEmail()
                                                    : "";
                                        }
                                    }

                                    // An empty stored email counts as no email, so the user is not
                                    // prompted to replace it.
                                    String email = null;
                                    if (dbAccount != null) {
                                        email = dbAccount.getEmail();
                                        if (email != null && email.isEmpty()) {
                                            email = null;
                                        }
                                    }

                                    if (email != null && !googleEmail.equals(dbAccount.getEmail())) { //if account exists and email to be used is not yet the current email
                                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                        builder.setTitle("Update Email Address");

                                        builder.setMessage("Do you want to use " + (account != null ? account.getEmail() : "") + " as your email instead of " + dbAccount.getEmail() + "?");

                                        // finalDbAccount is set before the dialog opens, so the
                                        // YES handler, updateProfile and updateProfileListener all
                                        // work on this same object.
                                        finalDbAccount = dbAccount;
                                        builder.setPositiveButton("YES", (dialog, which) -> {
                                            finalDbAccount.setEmail(account != null ? account.getEmail() : "");
                                            updateProfile();
                                        });

                                        builder.setNegativeButton("NO", (dialog, which) -> goToHome());

                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    } else {
                                        goToHome();
                                    }
                                }

                                @Override
                                public void error(int errorPrefix) {
                                    enableButtons();
                                    setProgressBarVisible(false, "Logging in", "Please wait while we log you in...");

                                    String title = "Error";
                                    String ok = null;
                                    switch (errorPrefix) {
                                        case 4:
                                        case 5:
                                            title = "Sign in";
                                            ok = "Error " + errorPrefix + ". The username or the password is incorrect.";
                                            ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_Gmail_E", null, "The username or the password is incorrect.", LoginActivity.this);
                                            break;
                                        case 3:
                                            ok = "Error encountered while signing in. Please try again.";
                                            title = "Sign in";

                                            Log.e("LoginActivity", errorPrefix + ":Error logging in");
                                            ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_Gmail_E", null, "The username or the password is incorrect.", LoginActivity.this);
                                            break;
                                        // The link dialog keeps the captured account object, so
                                        // its ID token stays usable after the googleSignOut below.
                                        // A null title suppresses the info dialog.
                                        case 2:
                                            googleEmail = account != null ? account.getEmail() : "";
                                            linkGoogleToMobile(account);
                                            title = null;
                                            break;
                                        // Codes 101 and 102 keep the default title "Error".
                                        case 101:
                                            ok = "this app is not compatible with your device.";
                                            ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_Gmail_E", null, "this app is not compatible with your device.", LoginActivity.this);
                                            break;
                                        case 102:
                                            ok = "You have reached the maximum number of registered CLiQQ accounts. Please call our customer care hotline at (02) 8-555-0-100 for more details.";
                                            ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_Gmail_E", null, "You have reached the maximum number of registered CLiQQ accounts. Please call our customer care hotline at (02) 8-555-0-100 for more details.", LoginActivity.this);
                                            break;
                                        // Any code without its own case shows the generic Google
                                        // failure message.
                                        default:
                                            ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_Gmail_E", "user_found", "Member not found", LoginActivity.this);
                                            title = "Sign in";
                                            ok = "Sorry. Something went wrong. You were unable to sign in through Google. Please try again later.";
                                            Log.e("LoginActivity", errorPrefix + ":Error logging in");
                                            break;
                                    }

                                    if (title != null) {
                                        try {
                                            Dialog dialog = DialogUtils.createInfoDialog(LoginActivity.this, title, ok);
                                            if (dialog != null && !LoginActivity.this.isFinishing()) {
                                                dialog.show();
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                    // Sign-out happens for every error code, so each retry starts
                                    // a fresh Google sign-in.
                                    googleSignOut();
                                }
                            };

                            try {
                                DatabaseHelper databaseHelper = getHelper();
                                // The listener gets the same ID token as the request, along with
                                // the database helper it uses and the Done callbacks above.
                                GoogleLoginListener listener = new GoogleLoginListener(account != null ? account.getIdToken() : "", databaseHelper, doneListener, getApplicationContext());
                                CliqqAPI.getInstance(getApplicationContext()).googleLogin(account != null ? account.getIdToken() : "", listener, listener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            setProgressBarVisible(false, "Logging in", "Please wait while we log you in...");
                            googleSignOut();
                            enableButtons();
                            Log.e("LoginActivity", "Authentication Failed:Error logging in");
                            try {
                                Dialog dialog = DialogUtils.createInfoDialog(LoginActivity.this, "Sign in", "Sorry. Something went wrong. You were unable to sign in through Google. Please try again later.");
                                if (dialog != null && !LoginActivity.this.isFinishing()) {
                                    dialog.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

        } catch (ApiException e) {
            enableButtons();
            setProgressBarVisible(false, "Logging in", "Please wait while we log you in...");
            System.out.println(e.getLocalizedMessage());
        }
    }

    /**
     * Buttons are re-enabled unconditionally, and several callers rely on this. The dialog is
     * cancelled only if it exists, is showing and the activity is not finishing.
     */
    private void hideDialog() {
        enableButtons();
        if (progressDialog != null && !LoginActivity.this.isFinishing() && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Shown when the number is shorter than 11 characters after the leading "0" is added.
     */
    private void incorrectMobileNumberFormatException() {
        enableButtons();
        Dialog dialog = DialogUtils.createInfoDialog(LoginActivity.this, "Login Failed",
                "Please confirm the mobile number you have entered is complete, accurate, and 10 Digits in length.");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Creates the callback manager that onActivityResult forwards Facebook results to. It also
     * logs out any existing Facebook session, so the button starts a new login.
     */
    private void initializeFacebook() {
        callbackManager = CallbackManager.Factory.create();
        try {
            if (AccessToken.getCurrentAccessToken() != null)
                LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the email (which becomes googleEmail) and an ID token (used for the Firebase
     * credential and the backend googleLogin), plus a server auth code.
     */
    private void initializeGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        googleButton = findViewById(R.id.sign_in_button);
        googleButton.setVisibility(View.VISIBLE);

        if(googleButton != null) {
            googleButton.setOnClickListener(this);
        }

        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * All three views here lead to the same mobile login in onClick. The field shows a +63 prefix,
     * but its text holds only the typed digits, and onClick prepends "0".
     */
    private void initializeLayout() {
        btn_login = findViewById(R.id.btn_loginOrSignup);
        if (btn_login != null) {
            btn_login.setOnClickListener(this);
        }

        btn_continue = findViewById(R.id.btn_continue_with_mobile);
        if (btn_continue != null) {
            btn_continue.setOnClickListener(this);
        }

        iv_cliqqLogo = findViewById(R.id.iv_cliqq_logo);
        if (iv_cliqqLogo != null) {
            iv_cliqqLogo.setOnClickListener(this);
        }

        et_mobileNumber = findViewById(R.id.et_mobileNumberValue);
        if (et_mobileNumber != null) {
            et_mobileNumber.setPrefix("+63");
            et_mobileNumber.addTextChangedListener(new CustomTextWatcher(this, et_mobileNumber));
        }
    }

    /**
     * Opens a dialog that asks for the mobile number to link to a Google account. The dialog uses
     * the same layout as the Facebook link dialog.
     */
    private void linkGoogleToMobile(GoogleSignInAccount account) {
        AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder;
        final EditText et_mobileNumber;
        View alertFacebookLoginFailView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.alert_dialog_facebook_login_fail, null);

        et_mobileNumber = alertFacebookLoginFailView.findViewById(R.id.et_alert_mobileNumber);

        alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
        alertDialogBuilder.setTitle("Link mobile number to Google account?");
        alertDialogBuilder.setMessage("Your Google account is not yet linked to a mobile number. Please input your mobile number and follow the steps to link your Google account. \n\n" +
                " *Note: After successfully linking your Google account to a mobile number, you won't be required to undergo these steps again.");
        alertDialogBuilder.setView(alertFacebookLoginFailView);
        // SIGNIN normalizes "0" plus the input, keeps the account's ID token in googleToken, and
        // requests a code directly. This skips requestPIN's 45-minute resend check.
        alertDialogBuilder.setPositiveButton("SIGNIN", (dialog, which) -> {

            mobileNumber = AccountManager.normalizeMobileNumber("0" + et_mobileNumber.getText().toString());
            googleToken = account.getIdToken();

            requestVerificationCode.onClick(null, 0);
        });

        // Cancel ends the linking attempt by signing out of Google.
        alertDialogBuilder.setNegativeButton("CANCEL", (dialog, which) -> {
            enableButtons();
            googleSignOut();
        });

        alertDialog = alertDialogBuilder.create();
        et_mobileNumber.addTextChangedListener(new CustomTextWatcher(alertDialog));
        alertDialog.show();
        // AlertDialog creates its buttons only when shown, so the positive button is fetched after
        // show(). It starts disabled, and the text watcher bound to the dialog handles the input.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);

        // Records the member-not-found event for a Google account that is not yet linked.
        ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_Gmail_E", "user_found", "Member not found", this);
    }

    /**
     * Runs on every resume. If the launching intent carries a CliqqException under "error", a
     * snackbar reports an invalid access token, and its "Why?" action opens that exception's
     * details.
     */
    private void logoutException() {
        Exception e = (Exception) getIntent().getSerializableExtra("error");
        if (e instanceof CliqqException && !isFinishing()) {
            Snackbar.make(btn_login, R.string.invalid_access_token, Snackbar.LENGTH_LONG)
                    .setAction("Why?", v -> {
                        CliqqException err = (CliqqException) e;

                        if (!isFinishing()) {
                            DialogUtils.displayDialog(LoginActivity.this, err);
                        }
                    })
                    .show();
            // The error extra is cleared so the snackbar is not shown again on the next resume.
            // The "Why?" action uses the exception read above, so this clear does not affect it.
            getIntent().putExtra("error", (Serializable) null);
        }
    }

    /**
     * Decides whether to send a new code. If one was sent within the last 45 minutes, the user may
     * reuse it instead. A missing timestamp, or one older than the window, requests a new code at
     * once.
     */
    private void requestPIN() {
        String lastVerificationCode = CliqqApp.readFromPref(this, "last_verif_code", null);

        if (lastVerificationCode != null) {
            Date currentDate = DateUtils.now();
            Date lastReceivedVerCode = DateUtils.stringToDate(lastVerificationCode);
            Date limitDate;

            // The limit is the last send time plus 45 minutes.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastReceivedVerCode);
            calendar.add(Calendar.MINUTE, 45);
            limitDate = calendar.getTime();

            // Example: a code sent at 10:00 gives a limit of 10:45. At 10:20 the resend dialog
            // appears, and at 10:50 a new code is requested without asking.
            if (currentDate.before(limitDate)) {
                PrettyTime pt = new PrettyTime(Locale.ENGLISH);
                String ago = pt.format(lastReceivedVerCode);

                String message = "You just received a verification code " + ago + ". Do you want a new verification code?";

                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Resend verification code");
                builder.setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton("Yes", requestVerificationCode)
                        .setNegativeButton("No, use the old one", (dialog, which) -> {
                            dialog.cancel();
                            crashlytics.setCustomKey("SignUpEvent", "Late verification code; reuse");
                            KeyboardUtils.hideKeyboard(LoginActivity.this);

                            Intent intent = new Intent(LoginActivity.this, PinActivity.class);
                            intent.putExtra("mobileNumber", mobileNumber);
                            LoginActivity.this.startActivity(intent);
                        });

                if (!LoginActivity.this.isFinishing()) {
                    builder.show();
                }
            } else {
                requestVerificationCode.onClick(null, 0);
            }
        } else {
            requestVerificationCode.onClick(null, 0);
        }
    }

    /**
     * The single place that sends a verification code. requestPIN, the Yes button and both link
     * dialogs call it, the link dialogs with a null dialog, and its arguments are not used. It
     * relies on mobileNumber being set first.
     */
    private final DialogInterface.OnClickListener requestVerificationCode = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String message = "A Verification Code is being requested for mobile number " + mobileNumber + ". Please wait...";
            setProgressBarVisible(true, "Requesting a Verification Code", message);
            KeyboardUtils.hideKeyboard(LoginActivity.this);

            String formatedDate = DateUtils.smtDateTimeFormat(new Date());
            // The send event is tracked with the formatted current time and the number before the
            // request goes out.
            HashMap dataMap = new HashMap();
            dataMap.put("datetime", formatedDate);
            dataMap.put("mobile_number", mobileNumber);
            nc.trackEvent("Verification_Code_Sent",dataMap);

            // The same listener handles both success and error.
            CliqqAPI.getInstance(getApplicationContext()).getVerificationCode(mobileNumber, verificationCodeListener, verificationCodeListener);
            loginHandler = new Handler();
            Runnable runnable = () -> errorInLogin();
            // A 15 second watchdog. If no reply arrives by then, errorInLogin offers to continue
            // with a code already received. A reply, successful or not, removes this callback.
            loginHandler.postDelayed(runnable, 15000); //check if error
        }
    };

    /**
     * Handles the verification-code reply. Only a 200 status with the exact sent message continues
     * to PinActivity. Every other outcome shows a dialog and, for Google linking, clears the
     * Google state.
     */
    private final ResponseListenerAdapter<MessageResponse> verificationCodeListener = new ResponseListenerAdapter<MessageResponse>() {
        // The method key passed to clevertapEventHandler, matching its "mobile_number" case.
        String mobile_number = "mobile_number";

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            // Stops the 15-second watchdog so errorInLogin does not also open its dialog.
            loginHandler.removeCallbacksAndMessages(null);
            hideDialog();
            enableButtons();
            String message = "We could not send a Verification Code to " + mobileNumber + ". Please try again later.";

            // For a Google link attempt, a failure signs out and clears the token and number, so
            // the next attempt starts again from Google sign-in.
            if (googleToken != null) {
                googleSignOut();
                googleToken = null;
                mobileNumber = null;
            }

            try {
                // Backend errors are logged to CleverTap. The timeout and generic-error messages
                // are tagged server_response, and other messages carry no tag. The error's own
                // dialog is then shown.
                if (error instanceof CliqqVolleyError) {
                    CliqqVolleyError cliqqError = (CliqqVolleyError) error;

                    if ("Timeout for connection exceeded".equalsIgnoreCase(cliqqError.getDialogMessage())) {

                        ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Verification_Code_Error", "server_response", cliqqError.getDialogMessage(), getApplicationContext());

                    } else if ("Sorry an error occured. Please try again.".equalsIgnoreCase(cliqqError.getDialogMessage())) {
                        ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Verification_Code_Error", "server_response", cliqqError.getDialogMessage(), getApplicationContext());

                    } else {
                        ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Verification_Code_Error", null, cliqqError.getDialogMessage(), getApplicationContext());


                    }
                        DialogUtils.displayDialog(LoginActivity.this, cliqqError);



                } else if (error.getMessage() != null) {
                    Dialog dialog = DialogUtils.createErrorDialog(LoginActivity.this, "Verification Code not sent", error);
                    if (dialog != null) {
                        dialog.show();
                    }
                } else {
                    Dialog dialog = DialogUtils.createInfoDialog(LoginActivity.this, "Verification Code not sent", message);
                    if (dialog != null && !LoginActivity.this.isFinishing()) {
                        dialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            crashlytics.log("Requesting verification code failed.");
        }

        @Override
        public void onReceiveResponse(MessageResponse response) {
            // The watchdog is cleared only when a progress dialog exists and the activity is
            // alive. The progress dialog is then dismissed after one second.
            if (progressDialog != null && !LoginActivity.this.isFinishing()){
                loginHandler.removeCallbacksAndMessages(null);
                new Handler().postDelayed(progressDialog::dismiss, 1000);
            }
            // A null reply is handled like the timeout, offering to continue with a code already
            // received.
            if (response == null) {
                errorInLogin();
            } else if (response.status == 200 && response.message.toLowerCase().equals("mobile verification code sent")) {
                clevertapEventHandler(mobile_number);
                enableButtons();
                continueToLogin();
            } else {
                enableButtons();
                String message = "We could not send a Verification Code to " + mobileNumber + ". Please try again later.";

                if (googleToken != null) {
                    googleSignOut();
                    googleToken = null;
                    mobileNumber = null;
                }

                // A non-empty server message replaces the default text.
                try {
                    if (response.message != null && !response.message.isEmpty()) {
                        message = response.message;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Dialog dialog = DialogUtils.createInfoDialog(LoginActivity.this, "Verification Code not sent", message);
                    if (dialog != null && !LoginActivity.this.isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    enableButtons();
                }
            }
        }
    };

    /**
     * Collects profile properties from the stored account (name, email, gender, birthday and age)
     * plus identity and phone from the cached number. The phone gets an area code through
     * ContactUtils.
     */
    private void setClevertapProfile() {
        HashMap props = new HashMap();
        HashMap netcoreprops = new HashMap();

        try {
            Account account = AccountManager.getInstance(getHelper());
            if (account != null) {
                props.put("Name", account.getFullName());
                props.put("Email", account.getEmail());
                props.put("Gender", account.getGenderSymbols());
                props.put("DOB", account.getBirthday());
                netcoreprops.put("FIRST NAME", account.getFirstName());
                netcoreprops.put("LAST NAME", account.getLastName());

                // Age is the elapsed milliseconds divided by the milliseconds in 365.25 days,
                // truncated. Example: 31,557,600,000 ms per year, so 30.9 years becomes 30. A null
                // birthday throws into the catch, which skips AGE, but Identity and Phone are
                // still added below.
                long current = new Date().getTime();
                long birthday = account.getBirthday().getTime();

                double diff = current - birthday;
                diff /= (1000 * 60 * 60 * 24 * 365.25); //transform difference from millisecond to day to years

                int age = (int) diff;
                netcoreprops.put("AGE", age);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        props.put("Identity", CacheManager.getMobileNumber());
        props.put("Phone", ContactUtils.withAreaCodeMobileNumber(CacheManager.getMobileNumber()));
    }

    /**
     * Registers this activity as the Facebook callback. If the SDK is not initialized yet,
     * initializeFacebook runs and registration is tried once more.
     */
    private void setupFacebookLogin() {
        LoginButton loginButton;
        try {
            loginButton = findViewById(R.id.login_button);
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            loginButton.registerCallback(callbackManager, this);
        } catch (FacebookSdkNotInitializedException e) {
            initializeFacebook();
            loginButton = findViewById(R.id.login_button);
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            loginButton.registerCallback(callbackManager, this);
        }
    }

    /**
     * Called on every onStart. It clears any leftover Firebase or Google session, so each visit
     * begins signed out.
     */
    private void setupGoogleLogin() {
        if (mAuth.getCurrentUser() != null) {
            googleSignOut();
        } else if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            googleSignOut();
        }
    }

    /**
     * The flags clear the task, so this screen becomes the only activity in a new task.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * finalDbAccount must be set before this call, and updateProfileListener handles the reply.
     */
    private void updateProfile() {
        setProgressBarVisible(true, "Updating Email", "Please wait while we are updating your email.");

        CliqqAPI.getInstance(getApplicationContext()).updateAccountDetails(finalDbAccount, updateProfileListener, updateProfileListener);
    }

    /**
     * Always returns 0. As a side effect it caches the IMEI when one is readable and none is
     * cached. Otherwise, if the permission is missing, it sends the user to SplashScreen and
     * finishes.
     */
    @Override
    public int getDeviceId() {
        try {
            String imei = idCheckerService.getIMEI(getApplicationContext());

            if (imei != null && CacheManager.getDeviceId() == null) {
                CacheManager.setDeviceId(imei);
            } else if (!idCheckerService.hasPermission(getApplicationContext())) {
                Intent intent = new Intent(this, SplashScreen.class);
                startActivity(intent);
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Routes results. Request code 3 is Google sign-in. A result code of 2 (for example from
     * PinActivity) starts Google sign-in. Everything else goes to the Facebook callback manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CliqqApp.activityResumed();

        if (requestCode == 3) {
            super.onActivityResult(requestCode, resultCode, data);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (resultCode == 2) {
            googleSignIn();
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The back button sends the app to the background instead of finishing this screen, after
     * closing any progress dialog.
     */
    @Override
    public void onBackPressed() {
        try {
            hideDialog();
            moveTaskToBack(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the user cancels Facebook login. Off Wi-Fi the failure dialog is always shown.
     * On Wi-Fi it is shown only if WifiManager reports the user as not signed in.
     */
    @Override
    public void onCancel() {
        if (!WifiManager.isConnectedToWifi(LoginActivity.this)) {
            DialogUtils.displayDialog(LoginActivity.this, "Facebook Sign in failed", "Error encountered while signing in. Please try again.");
        } else {
            WifiManager.isSignedIn(new ResponseListenerAdapter<Boolean>() {
                @Override
                public void onReceiveResponse(Boolean isSignedIn) {
                    if (!isSignedIn) {
                        DialogUtils.displayDialog(LoginActivity.this, "Facebook Sign in failed", "Error encountered while signing in. Please try again.");
                    }
                }
            }, getApplicationContext());
        }
    }

    /**
     * Login button, continue button and logo all start the mobile login, while the Google button
     * starts Google sign-in. Each catch re-enables the buttons so a failed attempt can be retried.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(btn_login) || v.equals(btn_continue) || v.equals(iv_cliqqLogo)) {
            disableButtons();

            try {
                // The number is saved to preferences before it is validated, so even a short
                // number is stored.
                CliqqApp.saveToPref(this, "com.soldevex.loyalty.mobile_number", mobileNumber = "0" + et_mobileNumber.getText().toString());
                // Ten typed digits plus the "0" make 11 characters and pass. Nine digits make 10
                // characters and are rejected.
                if (mobileNumber.length() < 11) {
                    incorrectMobileNumberFormatException();
                } else {
                    // If the network check throws a CliqqException, the first catch shows it.
                    CliqqApp.ensureNetworkIsAvailable(LoginActivity.this, "LOGIN");
                    requestPIN();
                }

            } catch (CliqqException ce) {
                DialogUtils.displayDialog(this, ce);
                enableButtons();
            } catch (IllegalArgumentException iae) {
                displayException(iae);
                enableButtons();
            } catch (Exception e) {
                Log.e("SignUpActivity", null, e);
                displayExceptionInSnackBar(e);
                enableButtons();
            }

        } else if (v.equals(googleButton)) {
            disableButtons();
            googleSignIn();
        }

    }

    /**
     * Initialization order matters. initializeFacebook creates the callback manager before
     * setupFacebookLogin registers with it. initializeGoogle and initializeLayout set the buttons
     * that onResume's enableButtons uses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        HashMap dataMap = new HashMap();
        dataMap.put("login_page", "Success");
        nc.trackEvent("Screen_Load",dataMap);

        getDeviceId();
        initializeFacebook();
        initializeGoogle();
        initializeLayout();
        setupFacebookLogin();
    }

    /**
     * A failure to inflate the menu is logged to Crashlytics, and the menu is then not shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_login, menu);
            return true;
        } catch (Throwable throwable) {
            crashlytics.log("There was a problem in initializing the support action bar on activity " + getClass().getSimpleName() + ".");
            crashlytics.recordException(throwable);
            return false;
        }
    }

    /**
     * Closes a still-open progress dialog when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hideDialog();
    }

    /**
     * Called when Facebook login fails. As in onCancel, a dialog is shown off Wi-Fi, or on Wi-Fi
     * only when WifiManager reports the user as not signed in.
     */
    @Override
    public void onError(FacebookException e) {
        if (!WifiManager.isConnectedToWifi(LoginActivity.this)) {
            Dialog dialog = DialogUtils.createInfoDialog(LoginActivity.this, "Facebook Sign in failed", "Error encountered while signing in. Please try again.");
            if (dialog != null && !LoginActivity.this.isFinishing()) {
                dialog.show();
            }
        } else {
            WifiManager.isSignedIn(new ResponseListenerAdapter<Boolean>() {
                @Override
                public void onReceiveResponse(Boolean isSignedIn) {
                    if (!isSignedIn) {
                        Dialog dialog = DialogUtils.createInfoDialog(LoginActivity.this, "Facebook Sign in", "Error encountered while signing in. Please try again.");
                        if (dialog != null && !LoginActivity.this.isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            }, getApplicationContext());

        }
    }

    /**
     * Buttons are re-enabled on every resume, so returning from PinActivity or a dialog leaves the
     * screen usable.
     */
    @Override
    public void onResume() {
        super.onResume();
        logoutException();
        enableButtons();
    }

    /**
     * Replays the entrance animation and clears any leftover Google session on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        animate();
        setupGoogleLogin();
    }

    /**
     * Releases the push manager, closes the progress dialog and cancels pending login, Facebook
     * login and verification-code requests.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (gcmClientManager != null)
            gcmClientManager.onDestroy();

        hideDialog();

        CliqqAPI.cancel(PostLoginRequest.class, getApplicationContext());
        CliqqAPI.cancel(FbLoginRequest.class, getApplicationContext());
        CliqqAPI.cancel(GetVerificationCodeRequest.class, getApplicationContext());
    }

    /**
     * Showing first closes any existing dialog, then disables the buttons and opens a
     * non-cancelable progress dialog. Hiding re-enables the buttons and closes the dialog. The
     * last step sets btn_login's state once more, and any exception is only logged.
     */
    public void setProgressBarVisible(boolean isVisible, String title, String content) {
        try {
            if (isVisible) {
                hideDialog();
                disableButtons();
                if (!LoginActivity.this.isFinishing()) {
                    progressDialog = ProgressDialog.show(LoginActivity.this, title, content);
                    progressDialog.setCancelable(false);
                }
            } else {
                enableButtons();
                hideDialog();
            }

            btn_login.setEnabled(!isVisible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Facebook login succeeded. The access token goes to the backend fbLogin, and
     * FacebookLoginListener reports back through doneListener. done continues home, while error
     * maps backend codes to dialogs or to the link dialog.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        setProgressBarVisible(true, "Logging in", "Please wait while we log you in...");
        final String fbToken = loginResult.getAccessToken().getToken();

        Done doneListener = new Done() {

            @Override
            public void done() {
                setProgressBarVisible(false, "Logging in", "Please wait while we log you in...");
                clevertapEventHandler("facebook");
                goToHome();
            }

            // After any error code, the Facebook session is logged out.
            @Override
            public void error(int errorPrefix) {
                setProgressBarVisible(false, "Logging in", "Please wait while we log you in...");
                String ok = null;
                String title = "Error";

                switch (errorPrefix) {
                    case 4:
                    case 5:
                        title = "Sign in";
                        ok = "Error " + errorPrefix + ". The username or the password is incorrect.";
                        ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_FB_E", null, "The username or the password is incorrect.", LoginActivity.this);
                        FacebookEventHandlerService.facebookLoginErrorHandler("App_Login_FB_E_", "The username or the password is incorrect.", null, LoginActivity.this);
                        break;
                    case 3:
                        ok = "Error encountered while signing in. Please try again.";
                        title = "Sign in";

                        Log.e("LoginActivity", errorPrefix + ":Error logging in");
                        ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_FB_E", null, "Error encountered while signing in. Please try again.", LoginActivity.this);
                        FacebookEventHandlerService.facebookLoginErrorHandler("App_Login_FB_E_", "Error encountered while signing in. Please try again.", null, LoginActivity.this);
                        break;
                    // Code 2 opens a dialog that links the Facebook account to a mobile number.
                    // Its SIGN IN button sets mobileNumber and facebookToken and requests a code
                    // directly, while CANCEL does nothing. A null title suppresses the info
                    // dialog.
                    case 2:
                        //link facebook to phone number
                        View alertFacebookLoginFailView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.alert_dialog_facebook_login_fail, null);
                        final EditText et_mobileNumber = alertFacebookLoginFailView.findViewById(R.id.et_alert_mobileNumber);

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                        alertDialogBuilder.setTitle("Link mobile number to FB account?");
                        alertDialogBuilder.setMessage("Your FB account is not yet linked to a mobile number. Please input your mobile number and follow the steps to link your FB account. \n\n" +
                                " *Note: After successfully linking your FB account to a mobile number, you won't be required to undergo these steps again.");
                        alertDialogBuilder.setView(alertFacebookLoginFailView);
                        alertDialogBuilder.setPositiveButton("SIGN IN", (dialog, which) -> {
                            mobileNumber = AccountManager.normalizeMobileNumber("0" + et_mobileNumber.getText().toString());
                            facebookToken = fbToken;

                            requestVerificationCode.onClick(null, 0);
                        });

                        alertDialogBuilder.setNegativeButton("CANCEL", (dialog, which) -> {
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        et_mobileNumber.addTextChangedListener(new CustomTextWatcher(alertDialog));
                        alertDialog.show();
                        // The positive button exists only after show(), and it starts disabled.
                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setEnabled(false);

                        ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_FB_E", "user_found", "Member not found", LoginActivity.this);
                        FacebookEventHandlerService.facebookLoginErrorHandler("App_Login_FB_E_", "Member not found", "user_found", LoginActivity.this);
                        title = null;
                        break;
                    case 101:
                        ok = "this app is not compatible with your device.";
                        ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_FB_E", null, "this app is not compatible with your device.", LoginActivity.this);
                        FacebookEventHandlerService.facebookLoginErrorHandler("App_Login_FB_E_", "this app is not compatible with your device.", null, LoginActivity.this);
                        break;
                    case 102:
                        ok = "You have reached the maximum number of registered CLiQQ accounts. Please call our customer care hotline at (02) 8-555-0-100 for more details.";
                        ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_FB_E", null, "You have reached the maximum number of registered CLiQQ accounts. Please call our customer care hotline at (02) 8-555-0-100 for more details.", LoginActivity.this);
                        FacebookEventHandlerService.facebookLoginErrorHandler("App_Login_FB_E_", "You have reached the maximum number of registered CLiQQ accounts. Please call our customer care hotline at (02) 8-555-0-100 for more details.", null, LoginActivity.this);
                        break;
                    default:
                        title = "Sign in";
                        ok = "Sorry. Something went wrong. You were unable to sign in through Facebook. Please try again later.";
                        Log.e("LoginActivity", errorPrefix + ":Error logging in");
                        ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("App_Login_FB_E", "user_found", "Member not found", LoginActivity.this);
                        FacebookEventHandlerService.facebookLoginErrorHandler("App_Login_FB_E_", "Member not found", "user_found", LoginActivity.this);
                        break;
                }

                if (title != null) {
                    try {
                        Dialog dialog = DialogUtils.createInfoDialog(LoginActivity.this, title, ok);
                        if (dialog != null && !LoginActivity.this.isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Logout happens for every code. The link dialog keeps the token in fbToken, so it
                // stays usable.
                LoginManager.getInstance().logOut();
            }
        };

        try {
            // The Graph profile fetch runs alongside the backend login and does not affect it.
            getFBData(loginResult);
            DatabaseHelper databaseHelper = getHelper();
            FacebookLoginListener listener = new FacebookLoginListener(fbToken, databaseHelper, doneListener, getApplicationContext());
            CliqqAPI.getInstance(getApplicationContext()).fbLogin(fbToken, listener, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("Authentication Token received");
    }

}
