/*
 * Lets the user request e-money from another mobile number. The user picks a number from the phone
 * or recent-contact autocomplete, or types one, then enters an amount and an optional message. The
 * send button runs requestMoney(), which validates the input and keeps the number and amount in
 * fields. If no wallet token exists, it opens a passcode prompt instead, and onActivityResult
 * resends with those stored values after a successful sign-in. On a status 0 response the screen
 * opens the transaction details screen and finishes. A local broadcast whose "from" extra is
 * "transactionDetailsActivity" also finishes this screen.
 */
package com.soldevex.loyalty.screens.wallet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.ListTitleAdapter;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.MergeAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.screens.utils.PermissionsDispatcherUtils;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.MoneyValueFilter;
import com.soldevex.loyalty.tools.SBEditText;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.MoneyRequestResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

/**
 * Implements OnKeyListener so that the Enter key can trigger the same validated request path as
 * the send button.
 */
public class RequestMoneyActivity extends CliqqActivity implements View.OnKeyListener {
    /**
     * Shared Crashlytics instance, used by init to record a ClosedDatabaseHelperException.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Only used to compute the remaining count shown in the message label. For example, a
     * 32-character message shows -2.
     */
    private static final int MAX_CHARACTERS = 30;
    private ImageView btn_send;
    /**
     * Last validated number, kept so the post-sign-in OK button in onActivityResult can resend
     * without asking the user again.
     */
    private String mobileNumber;
    /**
     * Last validated amount, reused with mobileNumber when the request is retried after sign-in.
     */
    private BigDecimal money;
    /**
     * The passcode prompt currently on screen, held so signInAlertBuilder can dismiss it before
     * showing a new one.
     */
    private AlertDialog alertDialog;
    private DatabaseHelper databaseHelper;
    private SimpleAdapter recentContactsAdapter;
    private MergeAdapter mergeAdapter;
    /**
     * Rows keyed "Name" and "Phone" for the autocomplete. They stay null until showContacts fills
     * them.
     */
    private ArrayList<Map<String, String>> phoneContactsList;
    private ArrayList<Map<String, String>> recentContactsList;
    private EditText et_messageValue;
    private TextView tv_messageLabel;
    private AutoCompleteTextView et_mobileNumber;
    private TextView tv_nickname;
    private SBEditText et_points;
    /**
     * Set by init when the permission helper returns 2. onResume then shows the rationale, and
     * showRationaleDialog clears the flag once the dialog is shown.
     */
    private Boolean needPermission = false;
    private Receiver receiver;

    /**
     * The pending permission request that the rationale dialog's listeners proceed with or cancel.
     * It is set in showRationaleDialog.
     */
    private PermissionRequest permissionRequest;
    /**
     * Rationale buttons: positive proceeds with the pending request and negative cancels it.
     * Either one is skipped when no request is stored.
     */
    private final DialogInterface.OnClickListener onClickDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                if (permissionRequest != null) permissionRequest.cancel();
            } else if (button == DialogInterface.BUTTON_POSITIVE){
                if (permissionRequest != null) permissionRequest.proceed();
            }
        }
    };
    /**
     * Any dismissal of the rationale dialog cancels the pending request.
     */
    private final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (permissionRequest != null) permissionRequest.cancel();
        }
    };

    /**
     * Passcode prompt buttons. Positive opens WalletPinActivity with request code 1, and its
     * outcome is handled in onActivityResult.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                Intent walletPin = new Intent(RequestMoneyActivity.this, WalletPinActivity.class);
                walletPin.putExtra("toDo", "set passcode");
                walletPin.putExtra("from", "requestMoney");
                startActivityForResult(walletPin, 1);
            }
        }
    };

    /**
     * Keeps the "characters left" label in step with the message text after each edit.
     */
    private final TextWatcher textwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateCharactersLeft();
        }
    };

    /**
     * Registered in onCreate for the "com.soldevex.loyalty.wallet" local action. It closes this
     * screen only when the "from" extra equals "transactionDetailsActivity".
     */
    public class Receiver extends BroadcastReceiver {
        private Receiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("transactionDetailsActivity".equals(intent.getStringExtra("from"))) {
                finish();
            }
        }
    }

    /**
     * Sends an analytics event only when both values are non-null. The amount is parsed as a
     * float, so "150.50" is sent as 150.5.
     */
    private void clevertapEvents(String number, String totalAmount) {
        if (number != null && totalAmount != null) {
            String date = DateUtils.smtDateTimeFormat(new Date());
            HashMap<String, Object> eWallet_Request_final = new HashMap<String, Object>();
            eWallet_Request_final.put("recipient_details", number);
            eWallet_Request_final.put("amount", Float.parseFloat(totalAmount));
            eWallet_Request_final.put("datetime", date);
            new NetcoreUtils().trackEvent("eWallet_Request_final", eWallet_Request_final);
        }
    }

    /**
     * init runs before most views are looked up, which is why it looks up et_mobileNumber itself:
     * showContacts calls setAdapters, which needs that view.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_money);
        initializeAppBar(this);
        init();

        // The receiver is registered on the local broadcast manager and is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter("com.soldevex.loyalty.wallet");
        receiver = new Receiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        btn_send = findViewById(R.id.btn_send);
        // Tints the button while pressed and clears the tint on release. Returning false leaves
        // the event unconsumed so the click listener still fires.
        btn_send.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageView) v).setColorFilter(ContextCompat.getColor(RequestMoneyActivity.this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((ImageView) v).setColorFilter(null);
            }
            return false;
        });

        // Any exception escaping requestMoney is shown as a short toast and logged.
        btn_send.setOnClickListener(view -> {
            try {
                requestMoney();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e("RequestMoneyRequest", null, e);
            }
        });
        // Stays disabled until both the number and amount fields contain text; see
        // enableDisableButton.
        btn_send.setEnabled(false);
        et_mobileNumber = findViewById(R.id.et_mobileNumberValue);
        et_messageValue = findViewById(R.id.et_messageValue);
        tv_messageLabel = findViewById(R.id.tv_messageLabel);
        et_messageValue.addTextChangedListener(textwatcher);
        updateCharactersLeft();
        // Choosing a suggestion fills in the normalized number and the contact name, then moves
        // focus to the amount field with an attention animation. Failures are swallowed, leaving
        // the fields as they were.
        et_mobileNumber.setOnItemClickListener((parent, view, position, id) -> {
            try {
                String[] phoneName = ContactUtils.getPhoneName(parent, position);
                String phone = ContactUtils.normalizeMobileNumber(phoneName[0]);
                et_mobileNumber.setText(phone);
                tv_nickname.setText(phoneName[1]);
                et_points.requestFocus();
                et_points.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grab_attention_slide_right_left));
            } catch (Exception e) {
                // Do nothing
            }
        });
        // A tap opens the suggestion list even before anything has been typed.
        et_mobileNumber.setOnClickListener(view -> {
            et_mobileNumber.showDropDown();
        });
        // Rebuilds the adapters, including when init did not load contacts, so the field always
        // has an adapter.
        setAdapters();
        // ContactUtils.isPhonebook decides from the touch whether to handle it. Its return value
        // tells Android whether the event is consumed.
        et_mobileNumber.setOnTouchListener((v, event) -> {
            return ContactUtils.isPhonebook(event, et_mobileNumber, RequestMoneyActivity.this);
        });
        // Re-checks the send button state on every change to the number.
        et_mobileNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableDisableButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing
            }
        });
        // These two views are found after the listeners above that use them; the listeners only
        // read them when they run later.
        tv_nickname = findViewById(R.id.tv_nicknameValue);
        et_points = findViewById(R.id.et_amountValue);
        // Amount input passes through MoneyValueFilter, constructed with 7 and 2.
        et_points.setFilters(new InputFilter[]{new MoneyValueFilter(7, 2)});
        et_points.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // String.matches must match the whole text, so only an amount that is exactly "0"
                // or "." is cleared. Typing "0" first therefore empties the field. The setText
                // call re-enters this watcher with empty text, which matches neither pattern, so
                // the recursion stops.
                if (et_points.getText().toString().matches("^0") || et_points.getText().toString().matches("^\\."))
                    et_points.setText("");

                enableDisableButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_mobileNumber.requestFocus();
        KeyboardUtils.hideKeyboard(this);
    }

    /**
     * Builds the label from the current length. For example, a 12-character message gives "Message
     * (18 characters left)".
     */
    private void updateCharactersLeft() {
        String msgCharsLeft = "Message (" + (MAX_CHARACTERS - et_messageValue.getText().toString().length()) + " characters left)";
        tv_messageLabel.setText(msgCharsLeft);
    }

    /**
     * Enables the button and switches its icon only when both fields are non-empty. It changes
     * state only when the current state differs, which avoids redundant drawable swaps on each
     * keystroke.
     */
    private void enableDisableButton() {
        if (et_mobileNumber.getText().length() > 0 && et_points.length() > 0) {
            if (!btn_send.isEnabled())
                runOnUiThread(() -> {
                    btn_send.setEnabled(true);
                    btn_send.setImageDrawable(ContextCompat.getDrawable(RequestMoneyActivity.this, R.drawable.icn_send_b));
                });
        } else {
            if (btn_send.isEnabled())
                runOnUiThread(() -> {
                    btn_send.setEnabled(false);
                    btn_send.setImageDrawable(ContextCompat.getDrawable(RequestMoneyActivity.this, R.drawable.icn_send_a));
                });
        }
    }

    /**
     * Loads the database helper and checks the contacts permission. A result of 1 loads contacts
     * right away, 2 defers the rationale to onResume, and any other value does neither.
     */
    private void init() {
        try {
            databaseHelper = getHelper();
            et_mobileNumber = findViewById(R.id.et_mobileNumberValue);
            int continue_ = PermissionsDispatcherUtils.showContactsWithCheck(RequestMoneyActivity.this, 1);
            if (continue_ == 1) showContacts();
            else if (continue_ == 2) needPermission = true;
        } catch (ClosedDatabaseHelperException e) {
            crashlytics.recordException(e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enter runs requestMoney(). The method returns true for every key code.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            requestMoney();
        }
        return true;
    }

    /**
     * Validates the input in order: network, number, then amount. It then either sends the request
     * or asks for the passcode. CliqqException is shown through DialogUtils,
     * IllegalArgumentException as an "Error" info dialog, and anything else as "Request Failed".
     */
    private void requestMoney() {
        try {
            CliqqApp.ensureNetworkIsAvailable(this, "REQUEST MONEY");
            KeyboardUtils.hideKeyboard(this);
            String tempMobileNumber = ContactUtils.normalizeMobileNumber(et_mobileNumber.getText().toString());
            // An empty field gives the prompt message. A non-empty field whose normalized form is
            // not 12 characters, or whose space-stripped text is not a global phone number, is
            // rejected as invalid.
            if (tempMobileNumber.length() == 0 && et_mobileNumber.getText().toString().length() == 0)
                throw new IllegalArgumentException("Please input the mobile number of the CLiQQ user you wish to ask money from.");
            else if (tempMobileNumber.length() != 12 && et_mobileNumber.getText().toString().length() > 0) {
                throw new Exception("Invalid mobile number.");
            } else if (!android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(et_mobileNumber
                    .getText()
                    .toString()
                    .replaceAll(" ", ""))) {
                throw new Exception("Invalid mobile number.");
            }
            // Stored before the amount is checked, so a later amount error still leaves the new
            // number in the field.
            mobileNumber = tempMobileNumber;

            Editable usableAmount = et_points.getText();
            // Dots are removed before the emptiness check, so "." alone counts as no amount.
            if (usableAmount.toString().replaceAll("\\.", "").length() == 0)
                throw new IllegalArgumentException("Please specify how much money you want to request.");
            money = new BigDecimal(usableAmount.toString());
            // Zero amounts such as "0.00" are rejected here, because BigDecimal compareTo ignores
            // scale.
            if (money.compareTo(BigDecimal.ZERO) <= 0)
                throw new IllegalArgumentException("Please enter a positive amount of money to request.");

            // Without a stored wallet token the user is sent through the passcode prompt. The
            // stored mobileNumber and money are reused afterwards.
            if (WalletCredentialsII.hasRopcToken(getHelper())) {
                requestMoney(mobileNumber, money);
            } else {
                signInAlertBuilder();
            }
        } catch (CliqqException e) {
          DialogUtils.displayDialog(this, e);
        } catch (IllegalArgumentException e) {
            AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Error", e.getMessage());
            if (builder != null) builder.show();
            Log.e("Request Money", null, e);
        } catch (Exception e) {
            DialogUtils.displayDialog(this, "Request Failed", e.getMessage());
            Log.e("Request Money", null, e);
        }
    }

    /**
     * Handles two request codes: 0 is a contact pick and 1 is the WalletPinActivity started from
     * the passcode prompt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CliqqApp.activityResumed();

        // Reads the phone number and display name from the first row of the returned contact URI,
        // then moves focus to the amount field.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            Cursor cursor = null;
            if (contactData != null) cursor = getContentResolver().query(contactData, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int no = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(no);
                et_mobileNumber.setText(ContactUtils.normalizeMobileNumber(number));
                int name = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                tv_nickname.setText(cursor.getString(name));
                et_mobileNumber.clearFocus();
                et_points.requestFocus();
                cursor.close();
            }
        } else if (requestCode == 1) {
            if (RESULT_OK == resultCode) {
                // A "result" extra of 0 means sign-in succeeded, and the dialog's OK resends with
                // the stored number and amount. A missing extra defaults to -1 and falls into the
                // error branch, which offers to sign in again.
                int returnCode = data.getIntExtra("result", -1);
                if (returnCode == 0) {
                    AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Success", "You are now signed in to your CLiQQ Wallet account.");
                    if (builder != null && !isFinishing()) {
                        builder.setNegativeButton("OK", (dialog, which) -> requestMoney(mobileNumber, money));
                        builder.show();
                    }
                } else {
                    AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Error", "Sorry an error occurred while signing in. Please sign in again.");
                    if (builder != null && !isFinishing()) {
                        builder.setPositiveButton("Sign in", (dialog, which) -> signInAlertBuilder());
                        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Column keys "Name" and "Phone" map to the two text views of each suggestion row.
     */
    private void setAdapters() {

        String[] from = {"Name", "Phone"};
        int[] to = {R.id.tv_contactName, R.id.tv_contactNumnber};

        // A fresh merge adapter is created on every call, so calling this again after
        // showContacts replaces the section adapters rather than adding to them.
        mergeAdapter = new MergeAdapter();

        // Both section adapters share one row layout and are built from the current lists, which
        // may still be null if contacts were never loaded.
        SimpleAdapter phoneContactsAdapter = new SimpleAdapter(this, phoneContactsList, R.layout.custom_view_autocomplete, from, to);
        recentContactsAdapter = new SimpleAdapter(this, recentContactsList, R.layout.custom_view_autocomplete, from, to);

        ListTitleAdapter recentContactTitleAdapter = new ListTitleAdapter(this, "Recent Contacts", recentContactsAdapter);
        ListTitleAdapter phoneContactTitleAdapter = new ListTitleAdapter(this, "Phone Contacts", phoneContactsAdapter);

        mergeAdapter.setDataForFilter(phoneContactsList, recentContactsList, from, to);

        // Order sets the dropdown layout: recent title, recent rows, phone title, phone rows.
        mergeAdapter.addAdapter(recentContactTitleAdapter);
        mergeAdapter.addAdapter(recentContactsAdapter);
        mergeAdapter.addAdapter(phoneContactTitleAdapter);
        mergeAdapter.addAdapter(phoneContactsAdapter);

        mergeAdapter.setContactsAdapter(phoneContactsAdapter, recentContactsAdapter);

        et_mobileNumber.setAdapter(mergeAdapter);
    }

    /**
     * Loads device contacts and recent contacts from the database, then starts a name lookup whose
     * callback reloads the recent list. The callback notifies whichever recentContactsAdapter is
     * current when it runs, which after setAdapters is the newly built one.
     */
    @NeedsPermission({Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
    public void showContacts() {
        try {
            phoneContactsList = new ArrayList<>();
            phoneContactsList = ContactUtils.PopulatePeopleList(this, phoneContactsList);

            recentContactsList = new ArrayList<>();
            recentContactsList = ContactUtils.PopulateRecentContacts(databaseHelper, recentContactsList);

            ContactUtils.resolveContactNames(databaseHelper, this, new ResponseListenerAdapter<ArrayList<Contact>>() {
                @Override
                public void onReceiveResponse(ArrayList<Contact> response) {
                    recentContactsList = ContactUtils.PopulateRecentContacts(databaseHelper, recentContactsList);
                    // Adapter changes must happen on the UI thread, and the callback is not
                    // guaranteed to run there.
                    runOnUiThread(() -> recentContactsAdapter.notifyDataSetChanged());
                }
            });

            setAdapters();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters before super.onDestroy. Nulling the field makes a repeated call a no-op.
     */
    @Override
    public void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Drops any queued GetAccountRequest calls once the screen is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        CliqqAPI.cancel(GetAccountRequest.class, getApplicationContext());
    }

    /**
     * Shows the deferred rationale from init once the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needPermission)
            showRationaleForContact(new PermissionsDispatcherUtils.ShowContactsPermissionRequest(RequestMoneyActivity.this), R.string.permission_details_contacts);
    }

    /**
     * Forwards the grant results to PermissionsDispatcherUtils, which decides what to run next.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsDispatcherUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale({Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
    private void showRationaleForContact(PermissionRequest request, int message) {
        showRationaleDialog(message, request);
    }

    /**
     * Stores the request for the dialog listeners. The dialog is non-cancelable, so only its
     * buttons close it. needPermission is cleared only when the dialog is actually shown, so a
     * null builder means onResume tries again.
     */
    private void showRationaleDialog(int message, final PermissionRequest request) {
        String messageStr = getResources().getString(message);
        String title = "Allow READ CONTACTS Permission ?";
        String okBtnLabel = "Allow Permission";
        String cancelBtnLabel = "Deny";

        permissionRequest = request;
        AlertDialog.Builder alert = DialogUtils.createYesCancelDialog(this, messageStr, title, okBtnLabel, cancelBtnLabel, onClickDialogListener, onClickDialogListener);
        if (alert != null) {
            alert.setOnDismissListener(onDismissListener);
            alert.setCancelable(false);
            alert.show();
            needPermission = false;
        }
    }

    /**
     * Dismisses an earlier prompt first so repeated token failures don't stack dialogs. Nothing is
     * shown while the activity is finishing.
     */
    private void signInAlertBuilder() {
        if (alertDialog != null) {
            if (alertDialog.isShowing())
                alertDialog.dismiss();
        }
        AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(this, "Enter passcode", "Enter your passcode now to do wallet-related transactions.",
                "Continue", "Cancel", onClickListener, onClickListener);
        if (builder != null && !isFinishing()) {
            alertDialog = builder.show();
        }
    }

    /**
     * Sends the request behind a non-cancelable progress dialog. The amount is rounded up to two
     * decimals, so 10.001 becomes 10.01. The number is normalized again before sending.
     */
    private void requestMoney(final String mobile, BigDecimal amount) {
        final BigDecimal roundedAmount = amount.setScale(2, RoundingMode.CEILING);
        final String mNumber = ContactUtils.normalizeMobileNumber(mobile);
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing Request");
        progressDialog.setMessage("Loading... Processing Request. Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        clevertapEvents(mNumber, roundedAmount.toPlainString());

        // Requestor name is first name plus a space and the last name, so "Ana" and "Cruz" give
        // "Ana Cruz". With no account the name is empty.
        Account account = AccountManager.getInstance(databaseHelper);
        String requestorName = "";
        if (account != null) {
            String firstName = account.getFirstName();
            if (firstName != null) requestorName = firstName;
            String lastName = account.getLastName();
            if (lastName != null) requestorName += " " + lastName;
        }

        ResponseListenerAdapter<MoneyRequestResponse> listener = new ResponseListenerAdapter<MoneyRequestResponse>() {

            @Override
            public void onReceiveErrorResponse(VolleyError error) {
                // An error whose dialog message is "the access token expired", in any case,
                // reopens the passcode prompt. A successful sign-in then retries through
                // onActivityResult.
                CliqqVolleyError e = (CliqqVolleyError) error;
                progressDialog.dismiss();
                if ("the access token expired".equalsIgnoreCase(e.getDialogMessage())) {
                    signInAlertBuilder();
                } else {
                    DialogUtils.displayDialog(RequestMoneyActivity.this, e);
                }
            }

            @Override
            public void onReceiveResponse(MoneyRequestResponse response) {
                // Status 0 opens the details screen with the server's echoed number, amount,
                // reference and status. The request time is formatted in GMT+8 with an English
                // locale; after that this screen finishes.
                if (response.status == 0) {
                    try {
                        Intent intent = new Intent(RequestMoneyActivity.this, SendRequestMoneyTransactionDetailsActivity.class);
                        intent.putExtra("type", "Request e-Money");
                        intent.putExtra("to", response.data.requesteeMobileNumber);
                        intent.putExtra("amount", response.data.amount.setScale(2, RoundingMode.CEILING).toPlainString());
                        final DateFormat GMT__8_FORMAT = new SimpleDateFormat("H:mm:ss MMM dd, yyyy", Locale.ENGLISH);
                        GMT__8_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        intent.putExtra("date", GMT__8_FORMAT.format(response.data.requestDateTime));
                        intent.putExtra("referenceNumber", response.data.referenceNumber);
                        intent.putExtra("status", response.data.status);
                        progressDialog.dismiss();
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.message.contains("BLOCKED") || 205 == response.status) {
                    progressDialog.dismiss();
                    DialogUtils.displayDialog(RequestMoneyActivity.this, "Error", getString(R.string.error_blocked_account));
                } else {
                    CliqqVolleyError e = new CliqqVolleyError(response.status, response.message);
                    progressDialog.dismiss();
                    DialogUtils.displayDialog(RequestMoneyActivity.this, e);
                }
            }
        };

        // The same listener receives both success and error callbacks. The message is sent as
        // typed.
        CliqqAPI.getInstance(getApplicationContext()).requestMoney(mNumber, roundedAmount, et_messageValue.getText().toString(), requestorName, listener, listener);

    }
}
