/*
 * Drives a four-box verification-code screen: the activity reads the destination and two mode
 * flags from its launch intent, fills the boxes from its own digit keypad, and submits once all
 * four boxes are filled and the terms checkbox is ticked. Depending on the flags, a full code goes
 * either to a login call whose listener reports back through the finishedLogIn callback, or to a
 * profile update that marks the stored email as verified and returns a result to the caller. The
 * resend button requests a fresh code, and both request callbacks then start a background
 * countdown thread that posts to the main thread once a second to relabel the button and later
 * re-enable it. Shared state such as the box cursor, the assembled pin and the single progress
 * dialog is cleared by reset after each failure so the user can type again.
 */
package com.soldevex.loyalty.screens;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsee.Appsee;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.LoginListener;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.misc.TermsConditionsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.google.GCMClientManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.accounts.GetVerificationCodeRequest;
import com.soldevex.loyalty.tools.requests.accounts.facebook.LinkFacebookRequest;
import com.soldevex.loyalty.tools.requests.accounts.login.PostLoginRequest;
import com.soldevex.loyalty.tools.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.HashMap;

/**
 * The view for the PIN activity
 * that allows an email address or mobile number
 * to have their OTP or PIN verified before
 * launching the app properly.
 */
public class PinActivity extends CliqqActivity implements View.OnClickListener {
    /**
     * Stores the most recent mobile number
     * attempted in the log in page.
     */
    private static final String RECENT_MOBILE_NUMBER = "user_last_mobile_number";
    /**
     * Stores the most recent email address
     * attempted in the log in page.
     */
    private static final String RECENT_EMAIL = "user_last_email";
    /**
     * The delay before another
     * verification code can be requested.
     */
    private static final int VERIFY_COUNTDOWN = 30;
    /**
     * A constant for <code>finishedLogIn</code> callback.
     *
     * <p>The constant indicates that there was an error
     * as the signup process tried to link a user's Facebook
     * token.
     */
    private static final int ERROR_ON_LINK_FACEBOOK_ACCOUNT = 7;
    /**
     * The dialog that indicates progress.
     */
    private ProgressDialog progressDialog;
    /**
     * The thread used for informing the user
     * that he can only demand for another verification
     * code at a later time.
     */
    private Thread thread;
    /**
     * Stores the length of time the user
     * waits for the new verification code.
     */
    private int second;
    /**
     * The temporary pin of the user.
     */
    private String pin;
    /**
     * Cursor into editPin: the number of boxes filled so far, kept between 0 and 4. A digit writes
     * at this index and then advances it, backspace steps it back first and then clears that box,
     * and reset returns it to 0.
     */
    private int i = 0;
    /**
     * The user's current mobile number.
     */
    private String mobileNumber;
    /**
     * The button that requests another verification pin.
     */
    private Button btn_forgotPin;
    /**
     * Filled left to right in this order; a box holding a digit is enabled, while an empty box
     * shows X and is disabled.
     */
    private EditText[] editPin;    // Stores the pin editTexts.
    /**
     * The checkbox by which the
     * user agrees or disagrees to the terms of CLiQQ.
     */
    private CheckBox chk_termsandconditions;
    /**
     * The FB token sent from previous screen
     */
    private String fbToken;
    /**
     * Account for updating profile
     */
    private Account account;

    /**
     * Created on first use in goToHome and released in onStop, so it only exists once a login has
     * reached the home step.
     */
    private GCMClientManager gcmClientManager;

    /**
     * Set in onCreate when the sendTo extra equals email, ignoring case. Together with
     * isLoginThroughEmail it selects one of three flows: email verification for a profile update,
     * email login, or mobile login.
     */
    private Boolean isSendToEmail = false;
    /**
     * True only when vcodeFor is login; an update value or a missing extra leaves it false, so a
     * missing vcodeFor behaves the same as update.
     */
    private Boolean isLoginThroughEmail = false;

    /**
     * Reads the mode extras, picks instruction texts to match the flow, and wires the keypad,
     * resend button and terms checkbox to this activity. The boxes are gathered into editPin last,
     * and the keypad handler indexes that array.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        // Keeps the system keyboard hidden because digits only come from the on-screen keypad
        // buttons.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView tv_description = (TextView) findViewById(R.id.tv_pinSentTo);
        Intent intent = getIntent();
        // Any of these extras may be absent. mobileNumber also serves as the destination in the
        // email flows, where it is overwritten with an address below.
        mobileNumber = intent.getStringExtra("mobileNumber");
        String email = intent.getStringExtra("email");
        fbToken = intent.getStringExtra("fbToken");
        account = (Account) intent.getSerializableExtra("account");
        String sendTo = intent.getStringExtra("sendTo"); // which option was selected by the user, mobile number or email?
        String vcodeFor = intent.getStringExtra("vcodeFor"); // verification code for what action?


        // equalsIgnoreCase means Email or EMAIL also select the email flow; any other value, or no
        // extra, keeps the mobile flow.
        if (sendTo != null && sendTo.equalsIgnoreCase("email")) {
            isSendToEmail = true;
        }

        if (vcodeFor != null && vcodeFor.equalsIgnoreCase("update")) {
            isLoginThroughEmail = false;
        } else if (vcodeFor != null && vcodeFor.equalsIgnoreCase("login")) {
            isLoginThroughEmail = true;
        }

        // Default text for the mobile flow; the number is normalized here only for display and is
        // replaced in either email flow below.
        String text = "You will receive a 4-DIGIT Verification Code on +" + AccountManager.normalizeMobileNumber(mobileNumber) + "\nKindly enter the Code below and accept the terms to proceed";

        // Email verification for an existing account: the address is taken from the serialized
        // account extra, so that extra must be present in this mode.
        if (!isLoginThroughEmail && isSendToEmail) {
            mobileNumber = account.getEmail();
            TextView tip = (TextView) findViewById(R.id.tv_pinTip);
            text = "You will receive an email shortly. Please enter it below to continue.";
            tip.setText(text);

            text = "Your email address is not yet verified by our system. Please input the verification sent to your email address " + mobileNumber + ".";
        } else if (isLoginThroughEmail) {
            // Email login: the destination switches to the email extra, and every later request
            // and saved preference uses it in place of a number.
            mobileNumber = email;
            TextView tip = (TextView) findViewById(R.id.tv_pinTip);
            text = "You will receive an email shortly. Please enter it below to continue.";
            tip.setText(text);

            text = "Please input the verification sent to your email address " + mobileNumber + ".";
        }

        if (tv_description != null)
            tv_description.setText(text);

        chk_termsandconditions = (CheckBox) findViewById(R.id.chk_termsandconditions);

        if (chk_termsandconditions != null) {
            chk_termsandconditions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking the box after the fourth digit also submits, so the code and the
                    // terms can be completed in either order and verifyPin still runs.
                    if (i == 4 && chk_termsandconditions.isChecked())
                        verifyPin();
                }
            });

            // The link's address is never opened; setViewHTML swaps each link span for one that
            // starts the in-app terms screen.
            setViewHTML(chk_termsandconditions, "I Agree to the <a href=\"https://loyalty-app.example/terms\">Terms and Conditions</a>.");
        }

        EditText et_pin1 = (EditText) findViewById(R.id.et_pin1);
        // Boxes are display-only, so focus and the soft keyboard never reach them; all input
        // arrives through onClick.
        if (et_pin1 != null)
            et_pin1.setFocusable(false);
        EditText et_pin2 = (EditText) findViewById(R.id.et_pin2);
        if (et_pin2 != null)
            et_pin2.setFocusable(false);
        EditText et_pin3 = (EditText) findViewById(R.id.et_pin3);
        if (et_pin3 != null)
            et_pin3.setFocusable(false);
        EditText et_pin4 = (EditText) findViewById(R.id.et_pin4);
        if (et_pin4 != null)
            et_pin4.setFocusable(false);

        // The resend button shares onClick with the keypad and is told apart there by its id.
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
        Button iv_backspace = (Button) findViewById(R.id.btn_backspace);

        // Every digit key and backspace route to the same onClick, which maps the view id to a
        // character.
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
        if (iv_backspace != null)
            iv_backspace.setOnClickListener(this);

        // The order here fixes which box each cursor position writes to: index 0 is the first box.
        editPin = new EditText[]{et_pin1, et_pin2, et_pin3, et_pin4};
    }

    /**
     * Handles every keypad button and the resend button. A digit fills the box at i, backspace
     * clears the box before it, and a full code with the box ticked submits.
     */
    @Override
    public void onClick(View v) {
        // Stays null for the resend button, so that tap skips the box logic below.
        String input = null;

        switch (v.getId()) {
            case R.id.tv_1:
                input = "1";
                break;
            case R.id.tv_2:
                input = "2";
                break;
            case R.id.tv_3:
                input = "3";
                break;
            case R.id.tv_4:
                input = "4";
                break;
            case R.id.tv_5:
                input = "5";
                break;
            case R.id.tv_6:
                input = "6";
                break;
            case R.id.tv_7:
                input = "7";
                break;
            case R.id.tv_8:
                input = "8";
                break;
            case R.id.tv_9:
                input = "9";
                break;
            case R.id.tv_0:
                input = "0";
                break;
            case R.id.btn_backspace:
                // X stands for backspace here and is also the placeholder text an empty box shows.
                input = "X";
                break;
            case R.id.btn_resendVerificationCode:
                resendVerificationCode();
                break;
        }

        if (input != null) {
            // Digits past the fourth are ignored and backspace at position 0 does nothing, which
            // keeps i between 0 and 4. Example: after typing 7 and 3, i is 2; backspace sets i to
            // 1 and puts X back in the second box.
            if (!input.equals("X") && i < 4) {
                editPin[i].setText(input);
                editPin[i].setEnabled(true);
                i++;
            } else if (input.equals("X") && i > 0) {
                i--;
                editPin[i].setText("X");
                editPin[i].setEnabled(false);
            }

            // Each keypress made while i is 4 tries again if the box is ticked; verifyPin drops
            // repeats while its progress dialog is showing.
            if (i == 4 && chk_termsandconditions.isChecked()) {
                verifyPin();
            }
        }
    }

    /**
     * Returns the screen to an empty code after a failure: dismisses a showing progress dialog,
     * puts X back in all four boxes, disables them and clears pin and the cursor, so the next four
     * digits start again from the first box.
     */
    private void reset() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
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
        i = 0;
    }

    /**
     * Resends code from the server to a specific
     * mobile number. Called via an on click in the
     * Resend button.
     */
    private void resendVerificationCode() {
        // Stays disabled until the countdown started by either request callback re-enables it,
        // which blocks repeat requests while one is pending.
        btn_forgotPin.setEnabled(false);
        try {
            requestPIN(mobileNumber);
        } catch (IllegalArgumentException e) {
            // Messages shaped as title;body are split into the dialog's title and text. A message
            // with no semicolon makes split[1] throw, and the inner catch only prints that.
            String[] split = e.getMessage().split(";");
            try {
                DialogUtils.displayDialog(this, split[0], split[1]);
            } catch (Exception err) {
                err.printStackTrace();
            }
        } catch (Exception e) {
            // Any other failure is logged and shown briefly in a snackbar anchored to the resend
            // button.
            Log.e("SignUpActivity", null, e);
            Snackbar.make(btn_forgotPin, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Request for the verification pin from
     * the server to validate the user's mobile number.
     *
     * @param mobileNumber The mobile number where the pin
     *                     will be sent to.
     */
    private void requestPIN(final String mobileNumber) {
        // Dismissed by either callback, by reset or by onPause. The field is shared with
        // verifyPin, so this assignment replaces any earlier dialog reference.
        progressDialog = ProgressDialog.show(this, "Sending a verification code", "Please wait while we send a verification code to " + mobileNumber + ".");
        // One adapter serves as both the success and the error listener for whichever request is
        // chosen below.
        final ResponseListenerAdapter<MessageResponse> listener = new ResponseListenerAdapter<MessageResponse>() {
            @Override
            public void onReceiveResponse(MessageResponse response) {
                Log.i(getClass().getSimpleName(), "A verification code was sent to " + mobileNumber);

                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                // allow the user to try requesting
                // for another PIN in a given
                // number of time
                startCountdown();

                // Shown after the countdown has started, so the button reads (29) and counts down
                // while this dialog is up.
                DialogUtils.displayDialog(PinActivity.this, "Success", "A verification code was successfully sent to " + mobileNumber + ".");
                Answers.getInstance().logSignUp(new SignUpEvent()
                        .putMethod("Request verification code")
                        .putCustomAttribute("Activity", "PinActivity")
                        .putSuccess(true));
            }

            @Override
            public void onReceiveErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                // allow the user to try requesting
                // for another PIN in a given
                // number of time
                startCountdown();

                String title = "Verification Code not sent";
                String message = "A Verification Code could not be sent to " + mobileNumber + ". Please try again later.";

                // Message precedence: the default text, then the error's own message, then a
                // custom error's dialog message; each later one overrides the one before.
                if (error != null && error.getMessage() != null) {
                    message = error.getMessage();
                }

                if (error instanceof CliqqVolleyError) {
                    CliqqVolleyError cve = (CliqqVolleyError) error;
                    message = cve.getDialogMessage();
                }

                try {
                    // The dialog helper may return null, and any exception while building or
                    // showing it is printed without stopping the failure analytics below.
                    AlertDialog infoDialog = DialogUtils.createInfoDialog(PinActivity.this, title, message);
                    if (infoDialog != null)
                        infoDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Answers.getInstance().logSignUp(new SignUpEvent()
                        .putMethod("Request verification code")
                        .putCustomAttribute("Activity", "PinActivity")
                        .putSuccess(false));
            }
        };

        // The same two flags that chose the screen text pick the endpoint, so the destination
        // passed is the email in both email flows and the number otherwise.
        if (!isLoginThroughEmail && isSendToEmail)
            CliqqAPI.getInstance(getApplicationContext()).requestVerificationCodeThroughEmailToVerifyEmail(mobileNumber, listener, listener);
        else if (isLoginThroughEmail)
            CliqqAPI.getInstance(getApplicationContext()).requestVerificationCodeThroughEmailToLogin(mobileNumber, listener, listener);
        else
            CliqqAPI.getInstance(getApplicationContext()).getVerificationCode(mobileNumber, listener, listener);
    }

    /**
     * Verifies the pin made by the user
     * through the server.
     */
    private void verifyPin() {
        // Builds the four-character pin and dispatches it, but only when no progress dialog is
        // showing, so repeated triggers while a request is in flight are dropped. Each box must
        // hold exactly one character after trimming, or an IllegalArgumentException with a
        // title;body message is thrown and shown after reset.
        try {
            String TAG = "LOGIN";
            // Called before the dialog is shown; any exception it throws lands in one of the
            // catches below, and each of them resets the boxes.
            CliqqApp.ensureNetworkIsAvailable(this, TAG);

            if (progressDialog == null || !progressDialog.isShowing()) {
                String title = "Logging in";
                String message = "Please wait while we sign you in to CLiQQ.";

                if (!isLoginThroughEmail && isSendToEmail) {
                    title = "Updating Profile";
                    message = "Please wait while we are updating your profile.";
                }

                progressDialog = ProgressDialog.show(this, title, message, true);
                // Not cancelable, so the dialog stays up until a callback, reset or onPause
                // dismisses it.
                progressDialog.setCancelable(false);


                String first = editPin[0].getText().toString().trim(),
                        second = editPin[1].getText().toString().trim(),
                        third = editPin[2].getText().toString().trim(),
                        fourth = editPin[3].getText().toString().trim();

                if (first.length() != 1)
                    throw new IllegalArgumentException("Invalid pin;Please re-enter your pin.");
                if (second.length() != 1)
                    throw new IllegalArgumentException("Invalid pin;Please re-enter your pin.");
                if (third.length() != 1)
                    throw new IllegalArgumentException("Invalid pin;Please re-enter your pin.");
                if (fourth.length() != 1)
                    throw new IllegalArgumentException("Invalid pin;Please re-enter your pin.");
                // Example: boxes holding 4, 0, 9 and 1 give pin 4091.
                pin = first + second + third + fourth;

                //perform different actions
                if (isLoginThroughEmail) {
                    // Email login and mobile login both go through login, which branches on
                    // isLoginThroughEmail again; only email verification goes to updateProfile.
                    login();
                } else if (isSendToEmail) {
                    updateProfile();
                } else {
                    login();
                }
            }
        } catch (CliqqException e) {
            DialogUtils.displayDialog(this, e);
            reset();
        } catch (IllegalArgumentException e) {
            // Reset runs before the dialog is built, so the boxes are already clear while the user
            // reads the message.
            reset();
            final String[] split = e.getMessage().split(";");
            try {
                AlertDialog infoDialog = DialogUtils.createInfoDialog(PinActivity.this, split[0], split[1]);
                if (infoDialog != null)
                    infoDialog.show();
            } catch (Exception err) {
                err.printStackTrace();
            }
        } catch (Exception e) {
            DialogUtils.displayDialog(this, "Error", e.getMessage());
            reset();
        }
    }

    /**
     * Start the count down for the user
     * to wait for his request to get another
     * verification request.
     */
    private void startCountdown() {
        // Example: with 30, the first tick shows (29), and about thirty ticks later the button
        // shows Resend and is enabled again.
        second = VERIFY_COUNTDOWN;
        thread = new Thread(new Runnable() {
            // Bound to the main looper so the button is only touched on the UI thread; second is
            // decremented there and read by the loop below.
            final Handler handle = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    second--;
                    String text = "(" + second + ")";
                    btn_forgotPin.setText(text);

                    // Clearing thread when the count reaches zero leaves the field set only while
                    // a countdown is running.
                    if (second <= 0) {
                        btn_forgotPin.setEnabled(true);
                        text = "Resend";
                        btn_forgotPin.setText(text);
                        thread = null;
                    }
                }
            };

            @Override
            public void run() {
                // Posts one tick per second and stops once the handler has brought second to zero;
                // any exception, interruption included, is swallowed and the loop keeps going.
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
     * This function is called whenever
     * a user signed-in or logged-in correctly.
     */
    private void goToHome() {
        // Skipped when the activity is finishing, so the dialog is not dismissed on a window that
        // is already going away.
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }

        if (gcmClientManager == null) {
            gcmClientManager = new GCMClientManager(this);
        }
        gcmClientManager.initialize();

        // finish removes this screen, so pressing back from home does not return to code entry.
        MainActivity.start(this);
        finish();
    }

    /**
     * Used as a callback for various actions
     * that happen as the user tries to log in
     * or sign up with CLiQQ.
     */
    private final Done finishedLogIn = new Done() {
        // Runs after a successful login. When both a stored access token and a Facebook token from
        // the previous screen exist, the account is linked first; home is reached whether linking
        // succeeds or fails, so a link failure never blocks entry.
        @Override
        public void done() {
            Appsee.addEvent("Login Successful.");
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("Regular log in")
                    .putSuccess(true));

            if (CacheManager.getAccessToken() != null && fbToken != null) {
                CliqqAPI.getInstance(getApplicationContext()).linkFacebook(
                        fbToken,
                        new Response.Listener<MessageResponse>() {
                            @Override
                            public void onResponse(MessageResponse response) {
                                goToHome();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                goToHome();
                            }
                        }
                );
            } else {
                goToHome();
            }
        }

        @Override
        public void error(int errorCode) {
            // Resets the boxes first, then maps the numeric code to a title and message, logs both
            // analytics events with the same values and shows the dialog. Codes 3 and 4 share a
            // message, 7 is the link-failure constant, and any code not listed falls to the
            // default account-details message.
            reset();
            String title, message;

            switch (errorCode) {
                case 3:
                case 4:
                    title = "Log in failed";
                    message = "The username or the password was incorrect. Please enter the Verification Code again.";
                    break;
                case 5:
                    title = "Log in failed";
                    message = "Your account WiFi details could not be retrieved. Please enter the Verification Code again.";
                    break;
                case ERROR_ON_LINK_FACEBOOK_ACCOUNT:
                    title = "Facebook Log in failed";
                    message = "For some reason, your facebook account could not be attached to your CLiQQ account. Please try again later.";
                    break;
                case 17:
                    title = "Incorrect Verification Code";
                    message = "The verification code you entered is incorrect. If you want to receive a new Verification Code, tap Re-Send Verification Code at the bottom of the screen.";
                    break;
                case 8:
                    title = "Incorrect Verification Code";
                    message = "The verification code you entered is incorrect.";
                    break;
                case 100:
                    title = "Log in failed";
                    message = "Time-out Error. Sorry, was not able to get a response from the server. Please try again.";
                    break;
                default:
                    title = "Log in failed";
                    message = "Could not fetch your account details. Please enter the Verification Code again.";
                    break;
            }

            // Copied into final locals so the anonymous map initializer below can read them.
            final String appSee_title = title;
            final int appSee_errorCode = errorCode;
            final String appSee_message = message;

            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("Regular log in")
                    .putCustomAttribute("Error title", title)
                    .putCustomAttribute("Error ID", errorCode)
                    .putCustomAttribute("Error message", message)
                    .putSuccess(false));
            // An anonymous HashMap subclass whose instance initializer fills in the event
            // properties.
            Appsee.addEvent("Error Log in", new HashMap<String, Object>() {
                {
                    put("Error title", appSee_title);
                    put("Error ID", appSee_errorCode);
                    put("Error message", appSee_message);
                }
            });

            DialogUtils.displayDialog(PinActivity.this, title, message);
        }
    };

    /**
     * Replaces a URL span within the text with a clickable span
     * that opens the terms and conditions screen when <i>clicked</i>.
     *
     * @param strBuilder The string with the URL to be linked.
     * @param span       The stored URL within the string.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // Copies the URL span's start, end and flags onto a new clickable span and then removes
        // the URL span, so a tap opens the terms activity rather than the address.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                Intent intent = new Intent(PinActivity.this, TermsConditionsActivity.class);
                startActivity(intent);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Sets in a hyperlink to some clickable text
     * within a body of text (i.e. a string)
     * that causes the user to be redirected to a specific
     * terms and conditions that he needs to agree
     * upon.
     *
     * @param text The string and reference to the checkbox
     *             where the terms and conditions will be
     *             displayed.
     * @param html The hyper-formatted string to be
     *             parsed by <code>Html.fromHtml</code>
     *             to the text that will be displayed.
     */
    private void setViewHTML(CheckBox text, String html) {
        // Parses the markup, copies it into a mutable builder and replaces each URL span;
        // LinkMovementMethod is required for the clickable span to receive taps.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onPause() {
        // Dismissing and then dropping the reference lets verifyPin create a fresh dialog next
        // time, since it only proceeds when the field is null or not showing.
        super.onPause();

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        progressDialog = null;
    }

    private void login() {
        //save on pref
        if (isLoginThroughEmail) {
            // The last attempted email or number is saved under separate keys before the request
            // is sent, whether or not the login then succeeds.
            CliqqApp.saveToPref(PinActivity.this, RECENT_EMAIL, mobileNumber);
        } else {
            CliqqApp.saveToPref(PinActivity.this, RECENT_MOBILE_NUMBER, mobileNumber);
        }

        // Both the destination and the pin must be non-empty; otherwise the boxes reset and an
        // error dialog is shown.
        if (mobileNumber.length() > 0 && pin.length() > 0) {
            try {
                DatabaseHelper databaseHelper = getHelper();
                final LoginListener loginListener;

                if (isLoginThroughEmail) {
                    // The listener takes the number or the email in different argument positions,
                    // with the other left null, and reports its outcome through finishedLogIn.
                    loginListener = new LoginListener(null, pin, mobileNumber, databaseHelper, finishedLogIn, getApplicationContext());
                } else {
                    loginListener = new LoginListener(mobileNumber, pin, null, databaseHelper, finishedLogIn, getApplicationContext());
                }


                // The same listener is passed as both the success and the error callback.
                if (isLoginThroughEmail)
                    CliqqAPI.getInstance(getApplicationContext()).loginThroughEmail(mobileNumber, pin, loginListener, loginListener);
                else
                    CliqqAPI.getInstance(getApplicationContext()).login(mobileNumber, pin, loginListener, loginListener);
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

    private void updateProfile() {
        // Sends the account and the pin to the profile-update call. A 200 status that passes
        // validation and handling marks the stored version-2 account's email as verified, then
        // shows a success dialog whose dismissal returns result 200 to the caller and finishes;
        // any other status, thrown exception or error response resets and shows an error.
        if (mobileNumber.length() > 0 && pin.length() > 0) {
            try {
                CliqqAPI.getInstance(getApplicationContext()).updateAccountDetailsV3(
                        account,
                        pin,
                        new Response.Listener<MessageResponse>() {
                            @Override
                            public void onResponse(MessageResponse response) {
                                //success
                                if (response.status == 200) {
                                    final PinActivity context = PinActivity.this;
                                    try {
                                        NoNetworkResponseException.validate(context, "Update Profile", response);
                                        if (response.handle(context)) {
                                            context.getHelper().getDao(Account.class);
                                            Dao<AccountV2, Intent> daov2 = context.getHelper().getDao(AccountV2.class);
                                            // The current version-2 account is loaded through the
                                            // helper, flagged as email-verified, and written back
                                            // with the DAO fetched above.
                                            AccountV2 accountv2 = AccountManager.getInstanceV2(context.getHelper());
                                            accountv2.setEmailVerified(true);
                                            daov2.update(accountv2);

                                            String title = "Success";
                                            String message = "Your profile is successfully updated.";
                                            AlertDialog dialog = DialogUtils.createInfoDialog(context, title, message);

                                            // Reset runs before the dialog is shown, which clears
                                            // the progress dialog while the success message is up.
                                            reset();

                                            if (dialog != null) {
                                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        //return to the calling screen
                                                        Intent intent = new Intent();
                                                        // Status 200 is passed as the result code, while the
                                                        // already-verified path below returns RESULT_OK
                                                        // instead.
                                                        setResult(200, intent);
                                                        finish();
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        }
                                    } catch (CliqqException e) {
                                        DialogUtils.displayDialog(context, e);
                                        reset();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        reset();
                                        DialogUtils.displayDialog(context, "Error", "A problem has occurred as we try to update your profile. Please try again.");
                                    }
                                }
                                //failed
                                else {
                                    try {
                                        reset();
                                        DialogUtils.displayDialog(PinActivity.this, "Error", "Sorry, your profile could not be updated. Please try again later.");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String message = "A problem has occurred as we try to update your profile. Please try again.";

                                if (error != null && error.getMessage() != null) {
                                    message = error.getMessage();
                                }

                                if (error instanceof CliqqVolleyError) {
                                    CliqqVolleyError cve = (CliqqVolleyError) error;
                                    message = cve.getDialogMessage();
                                }

                                // Error text containing already been verified gets an extra hint
                                // and a dialog whose button returns RESULT_OK and finishes; the
                                // dialog is not shown if the activity is finishing.
                                if (message.contains("already been verified")) {
                                    message += " Or update and use another email address.";
                                    AlertDialog.Builder info = DialogUtils.createInfoDialogBuilder(PinActivity.this, "Error", message, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //return to the calling screen
                                            Intent intent = new Intent();
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    });

                                    if (info != null) {
                                        if (!isFinishing())
                                            info.show();
                                    }
                                } else
                                    DialogUtils.displayDialog(PinActivity.this, "Error", message);

                                // Runs in both branches, so the boxes are cleared whichever dialog
                                // is shown.
                                reset();
                            }
                        }
                );

            } catch (Exception e) {
                reset();
                DialogUtils.displayDialog(this, "Error", "A problem has occurred as we try to update your profile. Please try again.");
                e.printStackTrace();
            }
        } else {
            reset();
            DialogUtils.displayDialog(this, "Error", "Please input a valid email address and pin.");
        }
    }

    /**
     * Releases gcmClientManager when it exists and asks CliqqAPI to cancel pending requests of the
     * login, Facebook-link and verification-code classes, then dismisses a showing progress
     * dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (gcmClientManager != null) {
            gcmClientManager.onDestroy();
        }

        CliqqAPI.cancel(PostLoginRequest.class, getApplicationContext());
        CliqqAPI.cancel(LinkFacebookRequest.class, getApplicationContext());
        CliqqAPI.cancel(GetVerificationCodeRequest.class, getApplicationContext());

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
