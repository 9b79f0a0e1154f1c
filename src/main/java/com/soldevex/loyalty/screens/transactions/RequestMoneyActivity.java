/*
 * Screen for requesting e-money: the user enters a recipient mobile number, an amount and an
 * optional message, then submits them through CliqqAPI. The number field autocompletes from a
 * merged list of recent and phone contacts, which is filled only once the contacts permission
 * check passes or its rationale dialog is accepted. Pressing send validates the input and keeps
 * the number and amount in fields. It then sends at once when a wallet token exists, or asks for a
 * passcode through WalletPinActivity and sends later from onActivityResult. A successful response
 * opens a receipt screen and finishes this activity, and a matching local broadcast also finishes
 * it.
 */
package com.soldevex.loyalty.screens.transactions;

import android.Manifest;
import android.app.Activity;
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
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.appsee.Appsee;
import com.crashlytics.android.Crashlytics;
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
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.screens.utils.PermissionsDispatcherUtils;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.screens.wifi.AddWifiActivity;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.MoneyValueFilter;
import com.soldevex.loyalty.tools.SBEditText;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.accounts.GetAccountRequest;
import com.soldevex.loyalty.tools.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.requests.response.MoneyRequestResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

public class RequestMoneyActivity extends CliqqActivity implements View.OnKeyListener {

    private AutoCompleteTextView et_mobileNumber;
    private TextView tv_messageLabel;
    private EditText et_messageValue;
    private SBEditText et_points;
    /**
     * Amount parsed by the validating requestMoney(); kept so the send can be repeated unchanged
     * after a passcode sign-in finishes in onActivityResult.
     */
    private BigDecimal money;
    /**
     * Normalized number from the last successful validation; reused together with money when the
     * send is retried after sign-in.
     */
    private String mobileNumber;
    private TextView tv_nickname;
    /**
     * Message length shown in the label as a remaining count; only the label uses it.
     */
    private static final int MAX_CHARACTERS = 30;
    private MergeAdapter mergeAdapter;

    private AlertDialog alertDialog;

    /**
     * Set by init() when a rationale must be shown; onResume shows the dialog, and
     * showRationaleDialog clears the flag once the dialog is on screen, so later resumes do not
     * show it again.
     */
    private Boolean needPermission = false;
    private DatabaseHelper databaseHelper;
    private SimpleAdapter recentContactsAdapter;
    private ImageView btn_send;
    /**
     * Request handed to the rationale dialog; the dialog listeners below proceed with it or cancel
     * it.
     */
    private PermissionRequest permissionRequest;
    /**
     * Rows are maps with "Name" and "Phone" keys, which setAdapters binds to the two text views of
     * each dropdown row.
     */
    private ArrayList<Map<String, String>> phoneContactsList = new ArrayList<>();
    private ArrayList<Map<String, String>> recentContactsList = new ArrayList<>();
    private Receiver receiver;
    /**
     * Button handler for the permission rationale dialog: the positive button lets the permission
     * request go on, and the negative button cancels it.
     */
    private final DialogInterface.OnClickListener onClickDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    if (permissionRequest != null)
                        permissionRequest.cancel();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    if (permissionRequest != null)
                        permissionRequest.proceed();
                    break;
            }
        }
    };

    /**
     * Runs whenever the rationale dialog closes, including right after a button press, and cancels
     * the stored request if one is held.
     */
    private final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (permissionRequest != null)
                permissionRequest.cancel();
        }
    };


    /**
     * Button handler for the passcode prompt from signInAlertBuilder; Continue opens
     * WalletPinActivity with request code 1, and onActivityResult handles that code.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();

                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();

                    final Intent intent = new Intent(RequestMoneyActivity.this, WalletPinActivity.class);
                    intent.putExtra("toDo", "set passcode");
                    startActivityForResult(intent, 1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_money);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.findViewById(R.id.btn_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RequestMoneyActivity.this.onBackPressed();
                    }
                });

        View wifi = toolbar.findViewById(R.id.btn_wifi);

        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RequestMoneyActivity.this, AddWifiActivity.class);
                startActivity(intent);
            }
        });

        // init() runs before the listeners below are set, and showContacts() may call
        // setAdapters() at that point; setAdapters() is called again further down, and
        // builds a fresh mergeAdapter each time.
        init();

        // Listens on the local broadcast manager for "com.soldevex.loyalty.wallet" intents;
        // onDestroy unregisters the same receiver.
        IntentFilter filter = new IntentFilter("com.soldevex.loyalty.wallet");
        receiver = new Receiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        btn_send = (ImageView) findViewById(R.id.btn_send);

        // Tints the send icon while it is pressed and clears the tint on release.
        btn_send.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    ((ImageView) v).setColorFilter(ContextCompat.getColor(RequestMoneyActivity.this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    ((ImageView) v).setColorFilter(null);
                }

                // Returns false so the touch is not consumed and the click listener below still
                // fires.
                return false;
            }
        });

        // Every failure that escapes requestMoney() is shown as a short toast and logged.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    requestMoney();
                } catch (Exception e) {

                    Toast.makeText(RequestMoneyActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.e("RequestMoneyRequest", null, e);
                }
            }
        });

        // Starts disabled; enableDisableButton turns it on only once both the number field and the
        // amount field hold text.
        btn_send.setEnabled(false);

        et_mobileNumber = (AutoCompleteTextView) findViewById(R.id.et_mobileNumberValue);
        et_messageValue = (EditText) findViewById(R.id.et_messageValue);
        tv_messageLabel = (TextView) findViewById(R.id.tv_messageLabel);
        et_messageValue.addTextChangedListener(textwatcher);
        updateCharactersLeft();

        // Choosing a dropdown row fills the number in normalized form, shows the contact name, and
        // moves focus to the amount with an attention animation; any failure while reading the row
        // is ignored.
        et_mobileNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    String[] result = ContactUtils.getPhoneName(parent, position);

                    String mobileNumber = result[0];

                    mobileNumber = ContactUtils.normalizeMobileNumber(mobileNumber);

                    et_mobileNumber.setText(mobileNumber);
                    tv_nickname.setText(result[1]);
                    et_points.requestFocus();

                    final Animation animation = AnimationUtils.loadAnimation(RequestMoneyActivity.this, R.anim.grab_attention_slide_right_left);
                    et_points.startAnimation(animation);

                } catch (Exception e) {

                }
            }
        });

        et_mobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_mobileNumber.showDropDown();
            }
        });

        // Rebuilds the dropdown adapter after the listeners are set, so the field ends up bound to
        // adapters over the current contact lists.
        setAdapters();

        // The touch result comes from ContactUtils.isPhonebook, so that helper decides whether
        // this touch is consumed.
        et_mobileNumber.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return ContactUtils.isPhonebook(event, et_mobileNumber, RequestMoneyActivity.this);
            }
        });

        // Rechecks the send button on every edit of the number.
        et_mobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableDisableButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tv_nickname = (TextView) findViewById(R.id.tv_nicknameValue);
        et_points = (SBEditText) findViewById(R.id.et_amountValue);
        // Input on the amount field passes through a MoneyValueFilter built with 7 and 2.
        et_points.setFilters(new InputFilter[]{new MoneyValueFilter(7, 2)});
        et_points.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // String.matches needs the whole text to match, so only text that is exactly "0"
                // or exactly "." is cleared; typing "0" first empties the field at once, so "05"
                // can never be formed. The setText("") call fires this watcher again, and an empty
                // string matches neither pattern, so it stops there.
                if (et_points.getText().toString().matches("^0") || et_points.getText().toString().matches("^\\.")) {

                    et_points.setText("");
                }
                enableDisableButton();

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        et_mobileNumber.requestFocus();
        KeyboardUtils.hideKeyboard(this);
    }

    /**
     * Enables the button when both fields are non-empty and disables it otherwise, swapping
     * icn_send_b and icn_send_a. The isEnabled checks mean the drawable is only replaced when the
     * state actually changes.
     */
    private void enableDisableButton() {
        if (!(et_mobileNumber.getText().length() > 0 && et_points.length() > 0)) {
            if (this.btn_send.isEnabled()) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn_send.setEnabled(false);
                        btn_send.setImageDrawable(ContextCompat.getDrawable(RequestMoneyActivity.this, R.drawable.icn_send_a));
                    }
                });
            }
        } else {
            if (!this.btn_send.isEnabled()) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn_send.setEnabled(true);
                        btn_send.setImageDrawable(ContextCompat.getDrawable(RequestMoneyActivity.this, R.drawable.icn_send_b));
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needPermission is only set by init(), so the rationale dialog is shown from here rather
        // than inside onCreate.
        if (needPermission) {
            showRationaleForContact(new PermissionsDispatcherUtils.ShowContactsPermissionRequest(this), R.string.permission_details_contacts, "Allow READ CONTACTS Permission ?");
        }
    }

    /**
     * Gets the database helper that showContacts and the send path use, then either loads contacts
     * right away or marks that the rationale must be shown on resume.
     */
    private void init() {

        try {
            databaseHelper = getHelper();
            et_mobileNumber = (AutoCompleteTextView) findViewById(R.id.et_mobileNumberValue);

            // 1: permission granted, 2: rationale has to be shown
            int action = PermissionsDispatcherUtils.showContactsWithCheck(this, 1);
            if (action == 1) {
                showContacts();
            } else if (action == 2) {
                needPermission = true;
            }
        } catch (ClosedDatabaseHelperException e) {
            // A closed database helper is also reported to Crashlytics; other failures are only
            // printed.
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new MergeAdapter over the current list objects: the "Recent Contacts" header, the
     * recent rows, the "Phone Contacts" header, then the phone rows. It must run again whenever
     * the list fields are replaced, because each SimpleAdapter keeps the list it was given.
     */
    private void setAdapters(){
        mergeAdapter = new MergeAdapter();

        SimpleAdapter phoneContactsAdapter = new SimpleAdapter(this,
                phoneContactsList,
                R.layout.custom_view_autocomplete,
                new String[]{"Name", "Phone"},
                new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});

        recentContactsAdapter = new SimpleAdapter(this,
                recentContactsList,
                R.layout.custom_view_autocomplete,
                new String[]{"Name", "Phone"},
                new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});

        // The merge adapter gets both lists, keys and view ids for its own filtering, in addition
        // to the child adapters added below.
        mergeAdapter.setDataForFilter(phoneContactsList, recentContactsList, new String[]{"Name", "Phone"}, new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});
        mergeAdapter.addAdapter(new ListTitleAdapter(this, "Recent Contacts", recentContactsAdapter));
        mergeAdapter.addAdapter(recentContactsAdapter);
        mergeAdapter.addAdapter(new ListTitleAdapter(this, "Phone Contacts", phoneContactsAdapter));
        mergeAdapter.addAdapter(phoneContactsAdapter);
        mergeAdapter.setContactsAdapter(phoneContactsAdapter, recentContactsAdapter);
        et_mobileNumber.setAdapter(mergeAdapter);

    }

    @NeedsPermission({Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
    public void showContacts() {
        try {
            // Replaces both list fields, so the setAdapters() call at the end is what binds the
            // dropdown to these new lists.
            phoneContactsList = new ArrayList<>();
            phoneContactsList = ContactUtils.PopulatePeopleList(this,phoneContactsList);
            recentContactsList = new ArrayList<>();
            recentContactsList = ContactUtils.PopulateRecentContacts(databaseHelper, recentContactsList);
            // When name resolution responds, the recent list is rebuilt and the recent adapter is
            // refreshed; runOnUiThread makes the refresh happen on the main thread whichever
            // thread delivers the callback.
            ContactUtils.resolveContactNames(databaseHelper, this, new ResponseListenerAdapter<ArrayList<Contact>>() {
                @Override
                public void onReceiveResponse(ArrayList<Contact> response) {

                    recentContactsList = ContactUtils.PopulateRecentContacts(databaseHelper, recentContactsList);
                    RequestMoneyActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recentContactsAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });

            setAdapters();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes the permission outcome to PermissionsDispatcherUtils with this activity, so the grant
     * or denial is handled there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsDispatcherUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Also called directly from onResume with a ShowContactsPermissionRequest, the rationale text
     * resource and the title.
     */
    @OnShowRationale({Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
    private void showRationaleForContact(final PermissionRequest request, final int bodyMessage, final String title) {

        showRationaleDialog(bodyMessage, title, request);
    }

    private void showRationaleDialog(final int bodyMessage, final String title, final PermissionRequest request) {

        String permissionRationale = getResources().getString(bodyMessage);
        // Stored before the dialog is built so the button and dismiss listeners can reach the
        // request.
        permissionRequest = request;

        AlertDialog.Builder alertDialogBuilder = DialogUtils.createYesCancelDialog(this, permissionRationale, title, "Allow Permission", "Deny", onClickDialogListener, onClickDialogListener);

        if (alertDialogBuilder != null) {
            alertDialogBuilder.setOnDismissListener(onDismissListener);
            // Not cancelable, so back or an outside tap cannot close it; only its buttons can.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();

            needPermission = false;
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        CliqqApp.activityResumed();
        // Request code 0 with RESULT_OK carries a contact URI: the first row gives the number,
        // normalized into the field, and the display name for the nickname label, and then focus
        // moves to the amount.
        if (reqCode == 0 && resultCode == Activity.RESULT_OK) {

            Uri contactData = data.getData();

            Cursor c = this.getContentResolver().query(contactData, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                String number = ContactUtils.normalizeMobileNumber(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                et_mobileNumber.setText(number);
                number = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                tv_nickname.setText(number);
                et_mobileNumber.clearFocus();
                et_points.requestFocus();

                c.close();
            }
        } else if (reqCode == 1 && -1 == resultCode) {

            // Request code 1 is the WalletPinActivity started from the passcode prompt, and -1 is
            // the value of RESULT_OK. A "result" extra of 0 means success; a missing extra
            // defaults to -1 and takes the error branch.
            int result = data.getIntExtra("result", -1);

            if (result == 0) {
                AlertDialog.Builder alertDialogBuilder
                        = DialogUtils.createInfoDialogBuilder(RequestMoneyActivity.this, "Success", "You are now signed in to your CLiQQ Wallet account.");

                if (alertDialogBuilder != null && !RequestMoneyActivity.this.isFinishing()) {
                    alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int arg1) {
                            // Sends with the number and amount saved by the validating
                            // requestMoney() before the passcode prompt, so the user does not need
                            // to submit again.
                            requestMoney(mobileNumber, money);
                        }
                    });

                    alertDialogBuilder.show();
                }
            } else {
                AlertDialog.Builder alertDialogBuilder
                        = DialogUtils.createInfoDialogBuilder(RequestMoneyActivity.this, "Error", "Sorry an error occurred while signing in. Please sign in again.");

                if (alertDialogBuilder != null && !RequestMoneyActivity.this.isFinishing()) {
                    alertDialogBuilder.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int arg1) {
                            // Shows the passcode prompt again so the user can retry the sign-in.
                            signInAlertBuilder();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int arg1) {
                            dialogInterface.dismiss();
                        }
                    });

                    alertDialogBuilder.show();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels pending GetAccountRequest calls registered with the application context when the
        // screen stops.
        CliqqAPI.cancel(GetAccountRequest.class, this.getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Validates the form and then either sends or asks for a passcode. Checks run in order, and
     * the first failure is thrown and turned into a dialog by the catch blocks below.
     */
    private void requestMoney() {
        try {
            final String TAG = "REQUEST MONEY";

            // Runs before any field is read, so a network failure is reported before input errors.
            CliqqApp.ensureNetworkIsAvailable(this, TAG);

            KeyboardUtils.hideKeyboard(this);

            String number = et_mobileNumber.getText().toString();
            number = ContactUtils.normalizeMobileNumber(number);

            // Both the normalized and the raw text empty means nothing was entered. Raw text whose
            // normalized form is not exactly 12 characters is rejected, for example 11 characters.
            // Raw text with spaces removed must also pass PhoneNumberUtils.isGlobalPhoneNumber.
            if (number.length() == 0 && et_mobileNumber.getText().toString().length() == 0) {
                throw new IllegalArgumentException("Please input the mobile number of the CLiQQ user you wish to ask money from.");
            } else if (number.length() != 12 && et_mobileNumber.getText().toString().length() > 0) {
                throw new Exception("Invalid mobile number.");
            } else if (!PhoneNumberUtils.isGlobalPhoneNumber(et_mobileNumber.getText().toString().replaceAll(" ", ""))) {

                throw new Exception("Invalid mobile number.");
            }

            // Saved in a field so the onActivityResult retry can reuse it.
            mobileNumber = number;

            final Editable moneyStr = et_points.getText();

            // Dots are stripped first, so "." alone becomes empty and gets the missing-amount
            // message instead of failing in the BigDecimal parse.
            if (moneyStr.toString().replaceAll("\\.", "").length() == 0) {

                throw new IllegalArgumentException("Please specify how much money you want to request.");
            }

            // Malformed text such as "1.2.3" throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it is shown through the "Error" dialog below.
            money = new BigDecimal(moneyStr.toString());

            // Catches values such as "0.00", which pass the dot check because "000" is not empty
            // but are not positive.
            if (money.compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Please enter a positive amount of money to request.");
            }

            // With an ROPC token stored, the request is sent right away; otherwise the passcode
            // prompt runs and the send waits for onActivityResult.
            if (WalletCredentialsII.hasRopcToken(getHelper())) {
                requestMoney(mobileNumber, money);
            } else {
                signInAlertBuilder();
            }
        } catch (CliqqException e) {
            // The catch order matters: CliqqException gets its own dialog, argument errors
            // (including number parse errors) get an "Error" info dialog, and anything else gets
            // "Request Failed".
            DialogUtils.displayDialog(this, e);
        } catch (IllegalArgumentException e) {
            AlertDialog.Builder alertDialogBuilder = DialogUtils.createInfoDialogBuilder(this, "Error", e.getMessage());

            if (alertDialogBuilder != null) {
                alertDialogBuilder.show();
            }

            Log.e("Request Money", null, e);
        } catch (Exception e) {
            DialogUtils.displayDialog(this, "Request Failed", e.getMessage());
            Log.e("Request Money", null, e);
        }
    }

    /**
     * Dismisses any earlier prompt that is still showing, so at most one is open, then shows and
     * keeps a new one unless the activity is finishing.
     */
    private void signInAlertBuilder() {

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        String title = "Enter passcode";
        String message = "Enter your passcode now to do wallet-related transactions.";

        AlertDialog.Builder alertDialogBuilder
                = DialogUtils.createYesCancelDialog(RequestMoneyActivity.this, title, message, "Continue", "Cancel", onClickListener, onClickListener);

        if (alertDialogBuilder != null && !RequestMoneyActivity.this.isFinishing()) {
            alertDialog = alertDialogBuilder.show();
        }
    }

    private void requestMoney(String mobileNumber, BigDecimal points) {
        // Rounds up to two decimals: 10.001 becomes 10.01, and 10.5 becomes 10.50.
        final BigDecimal amount = points.setScale(2, RoundingMode.CEILING);

        // Normalized again here because the retry path in onActivityResult also reaches this
        // method.
        final String requesteeMobileNumber = ContactUtils.normalizeMobileNumber(mobileNumber);

        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setTitle("Processing Request");
        progressDialog.setMessage("Loading... Processing Request. Please wait...");
        // Not cancelable; the response and error handlers below dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        String name = "";
        // Sender name from the stored account: first "A" and last "B" give "A B", a missing first
        // name with last "B" gives " B", and no account gives "".
        Account account = AccountManager.getInstance(databaseHelper);

        if (account != null) {
            String firstName = account.getFirstName();
            if (firstName != null) name = firstName;

            String lastName = account.getLastName();
            if (lastName != null) name = name + " " + lastName;
        }

        final ResponseListenerAdapter<MoneyRequestResponse> requestMoneyListener = new ResponseListenerAdapter<MoneyRequestResponse>() {
            @Override
            public void onReceiveResponse(MoneyRequestResponse response) {
                // Status 0 is success: an analytics event records the amount, and a receipt screen
                // is opened with type, recipient, amount, formatted date, reference number and
                // status, after which this activity finishes.
                if (response.status == 0) {
                    // request e-money
                    // add to Appsee
                    Appsee.addEvent("Request Money", new HashMap<String, Object>() {{
                        put("amount", response.data.amount.toPlainString());
                    }});

                    // receipt

                    try {
                        final Intent intent = new Intent(RequestMoneyActivity.this, SendRequestMoneyTransactionDetailsActivity.class);
                        String transactionTitle = "Request e-Money";

                        intent.putExtra("type", transactionTitle);
                        intent.putExtra("to", response.data.requesteeMobileNumber);
                        // The amount from the response is rounded up to two decimals again before
                        // it is shown on the receipt.
                        intent.putExtra("amount", response.data.amount.setScale(2, BigDecimal.ROUND_CEILING).toPlainString());

                        String dateFormat = "H:mm:ss MMM dd, yyyy";

                        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                        // The request time is formatted in GMT+8 whatever the device's zone is, as
                        // hour:minutes:seconds followed by month, day and year.
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

                        String date = sdf.format(response.data.requestDateTime);
                        intent.putExtra("date", date);
                        intent.putExtra("referenceNumber", response.data.referenceNumber);
                        intent.putExtra("status", response.data.status);

                        progressDialog.dismiss();
                        RequestMoneyActivity.this.startActivity(intent);
                        // Finishing removes the form from the back stack, so Back from the receipt
                        // does not return here.
                        RequestMoneyActivity.this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    Appsee.addEvent("Request Money Failed");

                    // A non-zero status is turned into a CliqqVolleyError from its status and
                    // message, so it is shown the same way as transport errors.
                    final CliqqVolleyError error = new CliqqVolleyError(response.status, response.message);
                    progressDialog.dismiss();
                    DialogUtils.displayDialog(RequestMoneyActivity.this, error);
                }
            }

            @Override
            public void onReceiveErrorResponse(VolleyError error) {

                Appsee.addEvent("Request Money Failed");

                // Treats every transport error as a CliqqVolleyError before showing it.
                final CliqqVolleyError _error = (CliqqVolleyError) error;
                progressDialog.dismiss();
                DialogUtils.displayDialog(RequestMoneyActivity.this, _error);
            }
        };

        // The same adapter is passed as both the response and the error listener; the message text
        // is read from the field at the moment of sending.
        CliqqAPI.getInstance(this.getApplicationContext()).requestMoney(requesteeMobileNumber, amount, et_messageValue.getText().toString(), name, requestMoneyListener, requestMoneyListener);
    }

    private void updateCharactersLeft() {

        // With MAX_CHARACTERS at 30, a 12-character message gives "Message (18 characters left)".
        int charsLeft = MAX_CHARACTERS - et_messageValue.getText().toString().length();

        String text = "Message (" + charsLeft + " characters left)";

        tv_messageLabel.setText(text);
    }

    /**
     * The Enter key starts the same validation and send as the send button.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            requestMoney();
        }
        // Returns true for every key, so whatever view this listener is attached to gets no other
        // key handling.
        return true;
    }

    /**
     * Initialized as a field, so it already exists when onCreate adds it to the message field;
     * each change refreshes the remaining-character label.
     */
    private final TextWatcher textwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateCharactersLeft();
        }
    };

    /**
     * Finishes this screen when a broadcast on the wallet action carries "from" equal to
     * "transactionDetailsActivity"; any other value is ignored.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("from");
            if ("transactionDetailsActivity".equals(action)) {
                finish();
            }
        }
    }

}
