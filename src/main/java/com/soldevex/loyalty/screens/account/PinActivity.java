/*
 * Shows a four-digit keypad for a verification code, then uses the code either to sign the user in
 * (by mobile number or by email) or to verify an email address on their profile. Digits entered
 * through onClick fill the four fields; once four digits are in and the terms box is ticked,
 * verifyPin builds the code and sends it to login or updateProfile. A successful login reports to
 * finishedLogIn, which may link a Facebook or Google account before goToHome opens the main
 * screen. The mobileNumber, pin, progressDialog and finalDbAccount fields are shared between these
 * steps and their asynchronous callbacks.
 */
package com.soldevex.loyalty.screens.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.pritanor.android.Smartech;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Listeners.DoneErrorMessage;
import com.soldevex.loyalty.Listeners.LoginListener;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.SplashScreen;
import com.soldevex.loyalty.screens.misc.TermsConditionsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.service.DeviceIdCheckerService;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.google.GCMClientManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetVerificationCodeRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.facebook.LinkFacebookRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.login.PostLoginRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import io.evdezo.hanselsdk.Evdezo;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PinActivity extends CliqqActivity implements View.OnClickListener {
    /**
     * Seconds the resend button stays disabled; startCountdown counts down from this value.
     */
    private static final int VERIFY_COUNTDOWN = 30;
    /**
     * Login error code that error(int) maps to the Facebook-linking failure message.
     */
    private static final int ERROR_ON_LINK_FACEBOOK_ACCOUNT = 7;
    /**
     * Preference keys: login saves the identifier it is about to use under the email key in
     * email-login mode, otherwise under the mobile key.
     */
    private static final String RECENT_EMAIL = "user_last_email";
    private static final String RECENT_MOBILE_NUMBER = "user_last_mobile_number";
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Number of digits entered so far, from 0 to 4; it is also the index of the next field to
     * fill.
     */
    private int pinIndex = 0;
    private EditText[] editPin;
    private ProgressDialog progressDialog;
    /**
     * Holds the mobile number, but onCreate replaces it with an email address in both email modes,
     * so later requests and checks use whichever identifier the mode needs.
     */
    private String mobileNumber;
    private GCMClientManager gcmClientManager;
    /**
     * Four-character code built by verifyPin; reset sets it back to empty.
     */
    private String pin;
    private String fbToken;
    private String googleToken;
    private String googleEmail;
    private Account account;
    /**
     * Stored account whose email is being replaced after Google linking; updateEmail sends it and
     * updateProfileListener writes it to the database on success.
     */
    private Account finalDbAccount;
    /**
     * The two flags pick the mode: isLoginThroughEmail true means email login; isLoginThroughEmail
     * false with isSendToEmail true means verifying the profile's email; both false means mobile
     * login.
     */
    private Boolean isSendToEmail = false;
    private Boolean isLoginThroughEmail = false;
    private Button btn_forgotPin;

    /**
     * Set by the relink dialog; onBackPressed reads it to decide whether to return the googleLogin
     * result.
     */
    private Boolean retryGmailLogin = false;
    private CheckBox chk_termsandconditions;
    public DeviceIdCheckerService idCheckerService = new DeviceIdCheckerService();
    public NetcoreUtils nc = new NetcoreUtils();


    /**
     * Offers a retry, which calls updateProfile, or skipping straight to goToHome, after an email
     * update fails.
     */
    private void failUpdatingProfile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PinActivity.this);
        builder.setMessage("Failed to update email address.");
        builder.setPositiveButton("Retry and Update", (dialogInterface, i) -> updateProfile());
        builder.setNegativeButton("Skip and Login", (dialogInterface, i) -> goToHome());
        builder.create().show();
    }

    /**
     * Ends a successful sign-in: identifies the user to the analytics SDKs with the cached mobile
     * number, records a Login_Success event, starts push registration, opens MainActivity and
     * finishes this screen.
     */
    private void goToHome() {
        String cacheMobileNumber = CacheManager.getMobileNumber();
        Smartech.getInstance(new WeakReference<>(getApplicationContext())).login(cacheMobileNumber);
        Evdezo.getUser().setUserId(cacheMobileNumber);

        HashMap<String, Object> loginEventAttributes = new HashMap<>();
        loginEventAttributes.put("mobile_number", cacheMobileNumber);
        this.nc.trackEvent("Login_Success", loginEventAttributes);

        // progressDialog may already be null after onPause, and dismissing while the activity
        // finishes is avoided.
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }

        // Created lazily on first use; onStop calls onDestroy on it when it exists.
        if (gcmClientManager == null) {
            gcmClientManager = new GCMClientManager(this);
        }
        gcmClientManager.initialize();
        setClevertapProfile();
        MainActivity.start(this);
        finish();
    }

    /**
     * Sends the identifier and code to the email-login or mobile-login endpoint; finishedLogIn
     * receives the outcome through the LoginListener.
     */
    private void login() {
        if(isLoginThroughEmail) {
            CliqqApp.saveToPref(this, RECENT_EMAIL, mobileNumber);
        } else {
            CliqqApp.saveToPref(this, RECENT_MOBILE_NUMBER, mobileNumber);
        }

        DatabaseHelper helper;
        // An empty identifier or code resets the keypad and shows an error without sending
        // anything.
        if (mobileNumber.length() > 0 && pin.length() > 0) {
            try {
                helper = getHelper();
                LoginListener listener;

                // LoginListener takes the mobile number first and the email third; the unused slot
                // is null, matching the endpoint chosen below.
                if(isLoginThroughEmail) {
                     listener = new LoginListener(null, pin, this.mobileNumber, helper, finishedLogIn, getApplicationContext());
                } else {
                     listener = new LoginListener(mobileNumber, pin, null, helper, finishedLogIn, getApplicationContext());
                }

                if(isLoginThroughEmail) {
                    CliqqAPI.getInstance(getApplicationContext()).loginThroughEmail(mobileNumber, pin, listener, listener);
                } else {
                    CliqqAPI.getInstance(getApplicationContext()).login(mobileNumber, pin, listener, listener);
                }
            } catch (Exception e) {
                reset();
                DialogUtils.displayDialog(this, "Error", "A problem has occurred we try to sign you in. Please try again.");
                e.printStackTrace();
            }
        } else {
            reset();
            DialogUtils.displayDialog(this, "Error", "Please input a valid mobile number and pin.");
        }
    }

    /**
     * Outcome of a login request: done runs any pending social-account linking before going home,
     * and both error overloads reset the keypad before showing a dialog.
     */
    private final DoneErrorMessage finishedLogIn = new DoneErrorMessage() {
        private void errorGoogleAccountLinking(String title, String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PinActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Continue to login", (dialog, which) -> goToHome());
            builder.setNegativeButton("Retry link", (dialog, which) -> {
                progressDialog = ProgressDialog.show(PinActivity.this, "Logging in", "Please wait while we sign you in to CLiQQ.", true);
                progressDialog.setCancelable(false);
                linkGoogle();
            });
            builder.create().show();
        }

        // Links the Google token to the signed-in account; on success, if the stored account's
        // email differs from the Google email, it asks whether to replace it before going home.
        private void linkGoogle() {
            CliqqAPI.getInstance(getApplicationContext()).linkGoogle(googleToken, response -> {
                Account dbAccount;
                try {
                    dbAccount = AccountManager.getInstance(getHelper());
                } catch (Exception e) {
                    e.printStackTrace();
                    goToHome();
                    return;
                }
                // A missing Google email becomes an empty string, so the comparison below treats
                // it as differing from any stored email.
                String entryEmail = googleEmail != null ? googleEmail : "";
                String currentEmail = null;
                if (dbAccount != null) {
                    String email = dbAccount.getEmail();
                    if (email == null || !email.isEmpty()) {
                        currentEmail = email;
                    }
                }
                if (currentEmail != null && !entryEmail.equals(dbAccount.getEmail())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PinActivity.this);
                    builder.setTitle("Update Email Address");
                    builder.setMessage("Do you want to use " + entryEmail + " as your email instead of " + currentEmail + "?");
                    // Kept in a field because the YES handler and later updateProfileListener both
                    // use this account after this callback returns.
                    finalDbAccount = dbAccount;
                    builder.setPositiveButton("YES", (dialog, which) -> {
                        finalDbAccount.setEmail(entryEmail);
                        updateEmail();
                    });
                    builder.setNegativeButton("NO", (dialog, which) -> goToHome());
                    builder.create().show();
                } else {
                    goToHome();
                }
            }, e -> {
                String message;
                if (e == null || e.getMessage() == null) {
                    message = "Linking your Google account to your mobile number failed";
                } else {
                    message = e.getMessage();
                }

                // A CliqqVolleyError's dialog message replaces the generic or raw error text.
                if (e instanceof CliqqVolleyError) {
                    message = ((CliqqVolleyError) e).getDialogMessage();
                }

                if (progressDialog != null && !isFinishing()) {
                    progressDialog.dismiss();
                }

                // This substring of the server message selects the relink prompt; any other
                // failure offers continuing to log in or retrying the link.
                if (message.contains("already linked to another account")) {
                    relinkAnotherGoogleAccount();
                } else {
                    errorGoogleAccountLinking("Linking Google Account Failed.", message);
                }
            });
        }

        // Both buttons leave the screen through onBackPressed; OK sets retryGmailLogin so the
        // caller receives the googleLogin request, Cancel clears it.
        private void relinkAnotherGoogleAccount(){
            AlertDialog.Builder builder = new AlertDialog.Builder(PinActivity.this);
            builder.setTitle("Error");
            builder.setMessage("The gmail account you've entered has already been used by another user. Please try again.");
            builder.setPositiveButton("OK", (dialog, which) -> {
                retryGmailLogin = true;
                onBackPressed();
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                retryGmailLogin = false;
                onBackPressed();
            });
            builder.create().show();
        }

        @Override
        public void done() {
            crashlytics.setCustomKey("LoginEvent", "Request verification code");
            // Linking only runs when login left an access token in the cache; a Facebook token
            // takes priority over a Google one.
            if (CacheManager.getAccessToken() != null && fbToken != null) {
                // The Facebook link result does not change the flow: both success and failure go
                // home.
                CliqqAPI.getInstance(getApplicationContext()).linkFacebook(fbToken, response -> {
                    goToHome();
                }, e -> {
                    goToHome();
                });
            } else if (CacheManager.getAccessToken() != null && googleToken != null) {
                linkGoogle();
            } else {
                goToHome();
            }
        }

        @Override
        public void error(String message) {
            reset();
            DialogUtils.displayDialog(PinActivity.this, "Error", message);
        }

        // Turns a numeric login error code into a title and message; each listed code also reports
        // a Login_Success_Error event with a category before the dialog is shown.
        @Override
        public void error(int errorCode) {
            reset();
            String userMessage;
            String title;
            switch (errorCode) {
                case ERROR_ON_LINK_FACEBOOK_ACCOUNT: {
                    userMessage = "For some reason, your facebook account could not be attached to your CLiQQ account. Please try again later.";
                    ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Login_Success_Error", "user_found", userMessage, PinActivity.this);
                    title = "Facebook Log in failed";
                    break;
                }
                case 102: {
                    userMessage = "You have reached the maximum number of registered CLiQQ accounts. Please call our customer care hotline at (02) 8-555-0-100 for more details.";
                    ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Login_Success_Error", "user_found", userMessage, PinActivity.this);
                    title = "Log in failed";
                    break;
                }
                case 101: {
                    userMessage = "this app is not compatible with your device.";
                    ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Login_Success_Error", "user_found", userMessage, PinActivity.this);
                    title = "Log in failed";
                    break;
                }case 100: {
                    userMessage = "Time-out Error. Sorry, was not able to get a response from the server. Please try again.";
                    ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Login_Success_Error", "down_server", "Gateway Time-out", PinActivity.this);
                    title = "Log in failed";
                    break;
                }
                case 17: {
                    userMessage = "The verification code you entered is incorrect. If you want to receive a new Verification Code, tap Re-Send Verification Code at the bottom of the screen.";
                    ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Login_Success_Error", "access_token_valid", "Unautorized", PinActivity.this);
                    title = "Incorrect Verification Code";
                    break;
                }
                case 8: {
                    userMessage = "The verification code you entered is incorrect.";
                    ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Login_Success_Error", "access_token_valid", "Unautorized", PinActivity.this);
                    title = "Incorrect Verification Code";
                    break;
                }
                case 5: {
                    userMessage = "Your account WiFi details could not be retrieved. Please enter the Verification Code again.";
                    ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Login_Success_Error", "server_response", userMessage, PinActivity.this);
                    title = "Log in failed";

                    break;
                } case 4: {
                    userMessage = "The username or the password was incorrect. Please enter the Verification Code again.";
                    ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Login_Success_Error", "user_found", userMessage, PinActivity.this);
                    title = "Log in failed";
                    break;
                } case 3: {
                    userMessage = "The username or the password was incorrect. Please enter the Verification Code again.";
                    ClevertapErrorHandlerService.clevertapEventLoginErrorHandler("Login_Success_Error", "access_token_valid", "Unautorized", PinActivity.this);
                    title = "Log in failed";
                    break;
                }
                // Unlisted codes show a generic message and report no event.
                default: {
                    userMessage = "Could not fetch your account details. Please enter the Verification Code again.";
                    title = "Log in failed";
                    break;
                }
            }
            DialogUtils.displayDialog(PinActivity.this, title, userMessage);
        }
    };

    /**
     * Handles the email update started by updateEmail after Google linking; a non-200 status, a
     * thrown exception or a network error all lead to failUpdatingProfile.
     */
    private final ResponseListenerAdapter<MessageResponse> updateProfileListener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveResponse(MessageResponse response) {
            try {
                if (response.status == 200) {
                    // progressDialog can be null here if onPause ran while the request was
                    // pending.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    NoNetworkResponseException.validate(PinActivity.this, "Update Profile", response);
                    // The stored account is only written and the user only sent home when handle
                    // returns true.
                    if(response.handle(PinActivity.this)) {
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

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            failUpdatingProfile();
        }
    };


    /**
     * Replaces a URL span with a clickable span over the same range that opens
     * TermsConditionsActivity, so tapping the link stays inside the app instead of following the
     * href.
     */
    private void makeLinkClickable(SpannableStringBuilder builder, URLSpan span)
    {
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            public void onClick(@NonNull View view)
            {
                Intent intent = new Intent(PinActivity.this, TermsConditionsActivity.class);
                PinActivity.this.startActivity(intent);
            }
        };
        // The new span is set before the old one is removed so the start, end and flags read above
        // still apply.
        builder.setSpan(clickable, start, end, flags);
        builder.removeSpan(span);
    }

    /**
     * Asks the server to send a verification code and shows progress while waiting; success and
     * failure both restart the countdown, so the resend button becomes usable again either way.
     */
    private void requestPIN(final String mobileNumber) {
        progressDialog = ProgressDialog.show(PinActivity.this, "Sending a verification code",
                "Please wait while we send a verification code to " + mobileNumber + ".");
        ResponseListenerAdapter<MessageResponse> responseListener = new ResponseListenerAdapter<MessageResponse>() {
            @Override
            public void onReceiveResponse(MessageResponse response) {
                Log.i(getClass().getSimpleName(), "A verification code was sent to " + mobileNumber);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                startCountdown();
                DialogUtils.displayDialog(PinActivity.this, "Success",
                        "A verification code was successfully sent to " + mobileNumber + ".");
                crashlytics.setCustomKey("SignUpEvent", "Request verification code");
            }

            @Override
            public void onReceiveErrorResponse(VolleyError error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                startCountdown();
                String defaultMessage = "A Verification Code could not be sent to " + mobileNumber + ". Please try again later.";
                // Falls back to the default text when the error or its message is null; a
                // CliqqVolleyError then overrides both.
                String message = error == null || (error.getMessage() == null) ? defaultMessage : error.getMessage();
                if (error instanceof CliqqVolleyError) {
                    message = ((CliqqVolleyError) error).getDialogMessage();
                }

                try {
                    Dialog d = DialogUtils.createInfoDialog(PinActivity.this, "Verification Code not sent", message);
                    if (d != null) {
                        d.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                crashlytics.setCustomKey("SignUpEvent", "Request verification code");

            }
        };
        // Endpoint by mode: email-verification code when verifying the profile email, email-login
        // code in email-login mode, and the SMS verification code otherwise.
        if(!isLoginThroughEmail && isSendToEmail){
            CliqqAPI.getInstance(getApplicationContext()).requestVerificationCodeThroughEmailToVerifyEmail(mobileNumber, responseListener, responseListener);
        }else{
            if(isLoginThroughEmail) {
                CliqqAPI.getInstance(getApplicationContext()).requestVerificationCodeThroughEmailToLogin(mobileNumber, responseListener, responseListener);
            } else {
                CliqqAPI.getInstance(getApplicationContext()).getVerificationCode(mobileNumber, responseListener, responseListener);
            }
        }
    }


    /**
     * Disables the resend button first; requestPIN's callbacks start the countdown that re-enables
     * it.
     */
    private void resendVerificationCode(){
        this.btn_forgotPin.setEnabled(false);
        try {
            requestPIN(mobileNumber);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException messages are expected in "title;body" form, split into the
            // dialog title and text.
            String[] arr = e.getMessage().split(";");
            try {
                DialogUtils.displayDialog(PinActivity.this, arr[0], arr[1]);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("SignUpActivity", null, e);
            Snackbar.make(this.btn_forgotPin, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * Dismisses any progress dialog and puts all four fields back to the empty "X" state,
     * disabled, so entry starts again from the first digit.
     */
    private void reset() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        editPin[0].setText("X");
        editPin[0].setEnabled(false);
        editPin[1].setText("X");
        editPin[1].setEnabled(false);
        editPin[2].setText("X");
        editPin[2].setEnabled(false);
        editPin[3].setText("X");
        editPin[3].setEnabled(false);
        pin = "";
        pinIndex = 0;
    }


    /**
     * Countdown worker; the handler clears it when the count reaches zero.
     */
    private Thread thread;
    private int second;
    /**
     * Runs a background loop that posts one message per second to a main-thread handler. From 30,
     * the first message shows "(29)" right away, then one second less on each tick, until the
     * handler reaches 0 and shows "Resend".
     */
    private void startCountdown() {
        second = VERIFY_COUNTDOWN;
        thread = new Thread(new Runnable() {
            public final Handler handle = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    // Runs on the main thread, so the button can be updated here; the worker
                    // thread only posts messages.
                    second--;
                    String count = "(" + second + ")";
                    btn_forgotPin.setText(count);
                    // At zero the loop's condition fails, the button is re-enabled and labelled
                    // Resend.
                    if (second <= 0) {
                        btn_forgotPin.setEnabled(true);
                        btn_forgotPin.setText("Resend");
                        thread = null;
                    }
                }
            };

            @Override
            public void run() {
                // ticks once per second until the main-thread handler counts down to zero
                while (second != 0) {
                    try {
                        handle.sendMessage(handle.obtainMessage());
                        Thread.sleep(1000);
                    } catch (Throwable t) {

                    }
                }

            }
        });
        thread.start();
    }


    /**
     * Collects the stored account's name, email, gender, birthday and the cached mobile number
     * into a map of profile attributes; if reading the account throws, only Identity and Phone are
     * added.
     */
    private void setClevertapProfile() {
        HashMap<String, Object> profile = new HashMap<>();
        Account dbAccount;
        try {
            dbAccount = AccountManager.getInstance(getHelper());
            if (dbAccount != null) {
                profile.put("FIRST NAME", dbAccount.getFirstName());
                profile.put("LAST NAME", dbAccount.getLastName());
                profile.put("Email", dbAccount.getEmail());
                profile.put("Gender", dbAccount.getGenderSymbols());
                profile.put("DOB", dbAccount.getBirthday());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        profile.put("Identity", CacheManager.getMobileNumber());
        profile.put("Phone", ContactUtils.withAreaCodeMobileNumber(CacheManager.getMobileNumber()));
    }


    /**
     * Parses the HTML label and rewrites each link in it through makeLinkClickable before setting
     * it on the checkbox.
     */
    private void setViewHTML(CheckBox checkbox, String html){

        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls)
        {
            makeLinkClickable(strBuilder, span);
        }
        checkbox.setText(strBuilder);
        // Without LinkMovementMethod the clickable spans would not receive taps.
        checkbox.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        // The soft keyboard is kept hidden because digits come from the on-screen keypad buttons.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView tv_pinSentTo = (TextView) findViewById(R.id.tv_pinSentTo);
        Intent intent = getIntent();
        mobileNumber = intent.getStringExtra("mobileNumber");
        String email = intent.getStringExtra("email");
        fbToken = intent.getStringExtra("fbToken");
        googleToken = intent.getStringExtra("googleToken");
        googleEmail = intent.getStringExtra("googleEmail");
        account = (Account) intent.getSerializableExtra("account");
        String sendTo = intent.getStringExtra("sendTo");
        String pageTitle = intent.getStringExtra("vcodeFor");
        // sendTo equal to "email", ignoring case, selects sending the code to an email address.
        if(sendTo!=null && sendTo.equalsIgnoreCase("email")){
            isSendToEmail = true;
        }

        try{
            // Caches the device ID when available; if it is null and the permission is missing,
            // the user is sent back to SplashScreen and this activity finishes.
            String IMEI = idCheckerService.getIMEI(getApplicationContext());
            if (IMEI != null) {
                CacheManager.setDeviceId(IMEI);
            } else if (idCheckerService.hasPermission(getApplicationContext()) == false){
                Intent i = new Intent(this, SplashScreen.class);
                startActivity(i);
                finish();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // vcodeFor "update" selects mobile mode and "login" selects email login; any other value
        // keeps isLoginThroughEmail at its false default.
        if(pageTitle!=null && pageTitle.equalsIgnoreCase("update")){
            isLoginThroughEmail = false;
        }else if(pageTitle!=null && pageTitle.equalsIgnoreCase("login")){
            isLoginThroughEmail = true;
        }

        String s = "";
        // Built from the mobile number before the branches below may replace mobileNumber with an
        // email address.
        s = "You will receive a 4-DIGIT Verification Code on +" + AccountManager.normalizeMobileNumber(mobileNumber)+"\nKindly enter the Code below and accept the terms to proceed";

        // When verifying the profile email, the email comes from the account extra; in email login
        // it comes from the email extra.
        if(!isLoginThroughEmail && isSendToEmail){
            mobileNumber = account.getEmail();
            TextView tv_pinTip = (TextView) findViewById(R.id.tv_pinTip);
            tv_pinTip.setText("You will receive an email shortly. Please enter it below to continue.");
            s = "Your email address is not yet verified by our system. Please input the verification sent to your email address " + mobileNumber +".";
        }else if(isLoginThroughEmail){
            mobileNumber =email;
            TextView tv_pinTip = (TextView) findViewById(R.id.tv_pinTip);
            tv_pinTip.setText("You will receive an email shortly. Please enter it below to continue.");
            s = "Please input the verification sent to your email address " + mobileNumber +".";
        }
        if (tv_pinSentTo != null) {
            tv_pinSentTo.setText(s);
        }

        chk_termsandconditions = findViewById(R.id.chk_termsandconditions);
        if(chk_termsandconditions!=null){
            // Ticking the box after all four digits are in submits the code, the same as entering
            // the last digit with the box already ticked.
            chk_termsandconditions.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (pinIndex == 4 && chk_termsandconditions.isChecked()) {
                    verifyPin();
                }
            });
            setViewHTML(chk_termsandconditions, "I Agree to the <a href=\"https://terms.example/terms\">Terms and Conditions</a>.");
        }


        EditText et_pin1 = (EditText) findViewById(R.id.et_pin1);
        if (et_pin1 != null) {
            // The fields are display-only so that onClick controls their contents and pinIndex
            // stays in step with them.
            et_pin1.setFocusable(false);
        }

        EditText et_pin2 = (EditText) findViewById(R.id.et_pin2);
        if (et_pin2 != null)
            et_pin2.setFocusable(false);

        EditText et_pin3 = (EditText) findViewById(R.id.et_pin3);
        if (et_pin3 != null)
            et_pin3.setFocusable(false);

        EditText et_pin4 = (EditText) findViewById(R.id.et_pin4);
        if (et_pin4 != null)
            et_pin4.setFocusable(false);

        btn_forgotPin = (Button) findViewById(R.id.btn_resendVerificationCode);
        if (btn_forgotPin != null)
            btn_forgotPin.setOnClickListener(this);


        Button tv_0 = (Button) findViewById(R.id.tv_0);
        Button tv_1 = (Button) findViewById(R.id.tv_1);
        Button tv_2 = (Button) findViewById(R.id.tv_2);
        Button tv_3 = (Button) findViewById(R.id.tv_3);
        Button tv_4 = (Button) findViewById(R.id.tv_4);
        Button tv_5 = (Button) findViewById(R.id.tv_5);
        Button tv_6 = (Button) findViewById(R.id.tv_6);
        Button tv_7 = (Button) findViewById(R.id.tv_7);
        Button tv_8 = (Button) findViewById(R.id.tv_8);
        Button tv_9 = (Button) findViewById(R.id.tv_9);
        Button btn_backspace = (Button) findViewById(R.id.btn_backspace);

        if (tv_0 != null)
            tv_0.setOnClickListener(this);
        if (tv_1 != null)
            tv_1.setOnClickListener(this);
        if (tv_2 != null)
            tv_2.setOnClickListener(this);
        if (tv_3 != null)
            tv_3.setOnClickListener(this);
        if (tv_4 != null)
            tv_4.setOnClickListener(this);
        if (tv_5 != null)
            tv_5.setOnClickListener(this);
        if (tv_6 != null)
            tv_6.setOnClickListener(this);
        if (tv_7 != null)
            tv_7.setOnClickListener(this);
        if (tv_8 != null)
            tv_8.setOnClickListener(this);
        if (tv_9 != null)
            tv_9.setOnClickListener(this);
        if (btn_backspace != null)
            btn_backspace.setOnClickListener(this);

        // Array order sets the fill order: pinIndex 0 is the first field, 3 the last.
        editPin = new EditText[]{et_pin1, et_pin2, et_pin3, et_pin4};

    }

    /**
     * Clears progressDialog so later callbacks see null instead of a dialog belonging to a paused
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Cancels pending login, Facebook-link and verification-code requests by request class so
     * their callbacks do not run after the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (gcmClientManager != null)
            gcmClientManager.onDestroy();
        CliqqAPI.cancel(PostLoginRequest.class, getApplicationContext());
        CliqqAPI.cancel(LinkFacebookRequest.class, getApplicationContext());
        CliqqAPI.cancel(GetVerificationCodeRequest.class, getApplicationContext());
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        String clicked = null;
        switch (v.getId()) {
            case R.id.tv_0:
                clicked = "0";
                break;
            case R.id.tv_1:
                clicked = "1";
                break;
            case R.id.tv_2:
                clicked = "2";
                break;
            case R.id.tv_3:
                clicked = "3";
                break;
            case R.id.tv_4:
                clicked = "4";
                break;
            case R.id.tv_5:
                clicked = "5";
                break;
            case R.id.tv_6:
                clicked = "6";
                break;
            case R.id.tv_7:
                clicked = "7";
                break;
            case R.id.tv_8:
                clicked = "8";
                break;
            case R.id.tv_9:
                clicked = "9";
                break;
            case R.id.btn_backspace:
                clicked = "X";
                break;
            case R.id.btn_resendVerificationCode:
                resendVerificationCode();
                break;
        }
        if (clicked != null) {
            // A digit fills the next field only while fewer than four are entered; extra digits
            // are ignored.
            if (clicked.equals("X") == false && pinIndex < 4) {
                editPin[pinIndex].setText(clicked);
                editPin[pinIndex].setEnabled(true);
                pinIndex++;
            } else if (clicked.equals("X")) {
                if (pinIndex > 0) {
                    pinIndex--;
                    editPin[pinIndex].setText("X");
                    editPin[pinIndex].setEnabled(false);
                }
            }
            // Submits as soon as four digits are present and the terms box is ticked.
            if (pinIndex == 4 &&
                    chk_termsandconditions.isChecked()) {
                verifyPin();
            }
        }
    }

    /**
     * Checks the network, shows progress, joins the four digits into pin and routes it to login or
     * updateProfile by mode; any failure resets the keypad and shows an error.
     */
    private void verifyPin() {
        String pin0;
        String pin1;
        String pin2;
        String pin3;
        try {
            // Failure here is handled by the CliqqException catch below.
            CliqqApp.ensureNetworkIsAvailable(this, "LOGIN");
            // Nothing is sent while a progress dialog is showing, which stops a second submission
            // while one is in flight.
            if (progressDialog == null || progressDialog.isShowing() == false) {
                String title = "Logging in";
                String message = "Please wait while we sign you in to CLiQQ.";
                if (!isLoginThroughEmail && isSendToEmail) {
                    title = "Updating Profile";
                    message = "Please wait while we are updating your profile.";
                }
                progressDialog = ProgressDialog.show(this, title, message, true);
                progressDialog.setCancelable(false);

                pin0 = editPin[0].getText().toString().trim();
                pin1 = editPin[1].getText().toString().trim();
                pin2 = editPin[2].getText().toString().trim();
                pin3 = editPin[3].getText().toString().trim();

                // Each field must hold exactly one character after trimming.
                if (pin0.length() != 1) {
                    throw new IllegalArgumentException("Invalid pin;Please re-enter your pin.");
                }
                if (pin1.length() != 1) {
                    throw new IllegalArgumentException("Invalid pin;Please re-enter your pin.");
                }
                if (pin2.length() != 1) {
                    throw new IllegalArgumentException("Invalid pin;Please re-enter your pin.");
                }
                if (pin3.length() != 1) {
                    throw new IllegalArgumentException("Invalid pin;Please re-enter your pin.");
                }

                // For example, fields holding 4, 0, 7 and 2 give "4072".
                pin = pin0 + pin1 + pin2 + pin3;
                // Only profile-email verification goes to updateProfile; both login modes go to
                // login.
                if(isLoginThroughEmail) {
                    login();
                }else{
                    if (isSendToEmail) {
                        updateProfile();
                    } else {
                        login();
                    }
                }

            }
        } catch (CliqqException e) {
            DialogUtils.displayDialog(PinActivity.this, e);
            reset();
        } catch (IllegalArgumentException e) {
            reset();
            // The "title;body" message is split into dialog title and text.
            String[] arr = e.getMessage().split(";");
            try {
                Dialog d = DialogUtils.createInfoDialog(PinActivity.this, arr[0], arr[1]);
                if (d != null) {
                    d.show();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        } catch (Exception e) {
            DialogUtils.displayDialog(PinActivity.this, "Error", e.getMessage());
            reset();
        }
    }


    /**
     * Sends the account and code to verify the profile's email; on success the stored account is
     * marked email-verified and this activity closes with result 200 when the success dialog is
     * dismissed.
     */
    private void updateProfile(){
        // mobileNumber holds the email address in this mode, so this checks the email and code are
        // non-empty.
        if (mobileNumber.length() > 0 && pin.length() > 0) {
            try {
                CliqqAPI.getInstance(getApplicationContext()).updateAccountDetailsV3(account, pin, bodyResp -> {
                    if(bodyResp.status == 200) {
                        try {
                            NoNetworkResponseException.validate(PinActivity.this, "Update Profile", bodyResp);
                            if(bodyResp.handle(PinActivity.this)) {
                                Dao<AccountV2, Integer> dao = getHelper().getDao(AccountV2.class);
                                // The stored account is marked verified.
                                AccountV2 dbAccount = AccountManager.getInstanceV2(getHelper());
                                dbAccount.setEmailVerified(true);
                                dao.update(dbAccount);
                                Dialog d = DialogUtils.createInfoDialog(PinActivity.this, "Success", "Your profile is successfully updated.");
                                reset();
                                if (d != null) {
                                    d.setOnDismissListener(dialog -> {
                                        // Result 200 tells the caller the email was verified.
                                        setResult(200, new Intent());
                                        finish();
                                    });
                                    d.show();
                                }
                            }
                        } catch (CliqqException ce) {
                            DialogUtils.displayDialog(PinActivity.this, ce);
                            reset();
                        } catch (Exception e) {
                            e.printStackTrace();
                            reset();
                            DialogUtils.displayDialog(PinActivity.this, "Error", "A problem has occurred as we try to update your profile. Please try again.");
                        }
                    }else{
                        try {
                            reset();
                            DialogUtils.displayDialog(PinActivity.this, "Error", "Sorry, your profile could not be updated. Please try again later.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }, errorResp -> {
                    String message;
                    if (errorResp == null || errorResp.getMessage() == null) {
                        message = "A problem has occurred as we try to update your profile. Please try again.";
                    } else {
                        message = errorResp.getMessage();
                    }
                    if (errorResp instanceof CliqqVolleyError) {
                        message = ((CliqqVolleyError) errorResp).getDialogMessage();
                    }
                    // An "already been verified" message gets a dialog whose button closes this
                    // screen with RESULT_OK.
                    if(message.contains("already been verified")){
                        AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(PinActivity.this, "Error", message + " Or update and use another email address.", (dialog, id) -> {
                            setResult(Activity.RESULT_OK, new Intent());
                            finish();
                        });
                        if (builder != null && !PinActivity.this.isFinishing()) {
                            builder.show();
                        }
                    }else {
                        DialogUtils.displayDialog(PinActivity.this, "Error", message);
                    }
                    // Runs after either dialog, so the keypad is cleared on every error path.
                    reset();
                });


            } catch (Exception e) {
                reset();
                DialogUtils.displayDialog(PinActivity.this, "Error", "A problem has occurred as we try to update your profile. Please try again.");
                e.printStackTrace();
            }
        } else {
            reset();
            DialogUtils.displayDialog(PinActivity.this, "Error", "Please input a valid email address and pin.");
        }
    }

    /**
     * Shows a non-cancelable progress dialog and sends finalDbAccount with its replaced email;
     * updateProfileListener handles the reply.
     */
    private void updateEmail() {
        progressDialog = ProgressDialog.show(PinActivity.this, "Updating Email", "Please wait while we are updating your email.", true);
        progressDialog.setCancelable(false);
        CliqqAPI.getInstance(getApplicationContext()).updateAccountDetails(finalDbAccount, this.updateProfileListener, this.updateProfileListener);
    }

    @Override
    public void onBackPressed() {
        if(this.retryGmailLogin){
            Intent intent = new Intent();
            intent.putExtra("todo", "googleLogin");
            setResult(2, intent);
        }
        super.onBackPressed();
    }
}
