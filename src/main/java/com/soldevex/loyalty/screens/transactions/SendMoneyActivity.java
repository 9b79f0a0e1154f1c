/*
 * Lets the user pick a recipient mobile number and an amount, checks them, and passes the transfer
 * to WalletPinActivity. The number can be typed, chosen from an autocomplete list of recent and
 * phone contacts, or returned from a picked contact in onActivityResult. The send button is
 * enabled only while both the number and the amount fields hold text. sendMoney() validates the
 * input and stores the number and amount in fields. With a stored token it checks the cached
 * balance. Without one it starts a passcode flow; the result of that flow makes updateWallet fetch
 * a fresh balance before the same hand-off. A local broadcast from the transaction details screen
 * closes this screen.
 */
package com.soldevex.loyalty.screens.transactions;

import android.Manifest;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.ListTitleAdapter;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.MergeAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.facade.Wallet;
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
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.accounts.GetAccountRequest;
import com.soldevex.loyalty.tools.requests.response.WalletBalanceResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

/**
 * Implements View.OnKeyListener so that the enter key runs the same send path as the send button.
 */
public class SendMoneyActivity extends CliqqActivity implements View.OnKeyListener {

    /**
     * Limit used by updateCharactersLeft(). With 12 characters typed, the label reads 18
     * characters left.
     */
    private static final int MAX_CHARACTERS = 30;

    private AutoCompleteTextView et_mobileNumber;
    private TextView tv_nickname;
    private SBEditText et_points;
    private ImageView btn_send;
    /**
     * Recipient number after normalization. sendMoney() stores it so the passcode path can still
     * use it when onActivityResult and updateWallet run later.
     */
    private String mobileNumber;
    /**
     * Amount already scaled to two decimals by sendMoney(). updateWallet() reuses it for its
     * balance check and for the hand-off.
     */
    private BigDecimal money;
    /**
     * Passcode prompt dialog. signInAlertBuilder() dismisses it if it is showing before it builds
     * a new prompt.
     */
    private AlertDialog alertDialog;

    private DatabaseHelper databaseHelper;
    private SimpleAdapter recentContactsAdapter;
    /**
     * Rows are maps keyed Name and Phone, matching the keys bound in setAdapters(). Both lists
     * stay null until showContacts() assigns them.
     */
    private ArrayList<Map<String, String>> recentContactsList;
    private ArrayList<Map<String, String>> phoneContactsList;
    private MergeAdapter mergeAdapter;
    /**
     * Request held between showing the rationale dialog and the user's answer, which the two
     * listeners below act on.
     */
    private PermissionRequest permissionRequest;
    /**
     * Set by init() when contacts access still has to be asked for. onResume() then shows the
     * rationale, and showRationaleDialog() clears the flag once a dialog is shown.
     */
    private Boolean needPermission = false;
    private TextView tv_messageLabel;
    private EditText et_messageValue;
    /**
     * Blocking dialog shown while updateWallet() fetches the balance. dismissDialog() closes it.
     */
    private ProgressDialog progressDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private Receiver receiver;

    /**
     * One listener serves both buttons of the rationale dialog, and which tells them apart. The
     * null checks cover a click that arrives when no request is stored.
     */
    private final DialogInterface.OnClickListener onClickDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The user allowed the permission, so proceed with the request.
                    if (permissionRequest != null) {
                        permissionRequest.proceed();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // We cancel the request if they did not approve.
                    if (permissionRequest != null) {
                        permissionRequest.cancel();
                    }
                    break;
            }
        }
    };

    private final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // We cancel the request even if they dismissed the dialog unexpectedly.
            if (permissionRequest != null) {
                permissionRequest.cancel();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_money);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // fetch the toolbar from xml
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);

        toolbar.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toolbar.findViewById(R.id.btn_wifi).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SendMoneyActivity.this, AddWifiActivity.class);
                startActivity(intent);
            }
        });
        // init() runs before the fields are wired because showContacts() may call setAdapters(),
        // which needs et_mobileNumber. For that reason init() looks the field up itself.
        init();
        IntentFilter filter = new IntentFilter("com.soldevex.loyalty.wallet");

        receiver = new Receiver();
        // Listens for the app's local wallet action. Receiver finishes this screen when the sender
        // marks itself as the transaction details screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        btn_send = (ImageView) findViewById(R.id.btn_send);
        // Tints the send icon while it is pressed and clears the tint on release. Returning false
        // leaves the event unconsumed, so the click listener below still fires.
        btn_send.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) view).setColorFilter(ContextCompat.getColor(SendMoneyActivity.this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) view).setColorFilter(null);
                }

                return false;
            }
        });
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMoney();
            }
        });

        // Starts disabled. enableDisableButton() turns it on once both the number and the amount
        // have text.
        btn_send.setEnabled(false);

        et_mobileNumber = (AutoCompleteTextView) findViewById(R.id.et_mobileNumberValue);

        et_messageValue = (EditText) findViewById(R.id.et_messageValue);
        tv_messageLabel = (TextView) findViewById(R.id.tv_messageLabel);
        et_messageValue.addTextChangedListener(textwatcher);
        // Called once here so the label shows the full budget before any typing. It has to run
        // after tv_messageLabel is looked up, and the watcher keeps the label current afterwards.
        this.updateCharactersLeft();

        // getPhoneName gives the number at index 0 and the name at index 1 for the tapped row. The
        // number is normalized before it fills the field, and the name fills the nickname label.
        // Focus then moves to the amount field with an animation. Any exception is swallowed,
        // which leaves the fields as they were.
        et_mobileNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String[] result = ContactUtils.getPhoneName(parent, position);

                    String mobileNumber = result[0];

                    // Removing spaces for the mobilenumber
                    mobileNumber = ContactUtils.normalizeMobileNumber(mobileNumber);

                    et_mobileNumber.setText(mobileNumber);
                    tv_nickname.setText(result[1]);

                    et_points.requestFocus();
                    et_points.startAnimation(AnimationUtils.loadAnimation(SendMoneyActivity.this, R.anim.grab_attention_slide_right_left));
                } catch (Exception e) {
                    // do nothing
                }
            }
        });

        et_mobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the suggestion list on a tap, even before anything is typed.
                et_mobileNumber.showDropDown();
            }
        });

        // Builds the merged drop-down adapter. If init() already loaded contacts, this replaces
        // the adapter set there with a new one over the same lists.
        setAdapters();

        et_mobileNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ContactUtils.isPhonebook decides whether this touch is consumed, and its result
                // is passed straight back.
                return ContactUtils.isPhonebook(event, et_mobileNumber, SendMoneyActivity.this);
            }
        });

        et_mobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the send button after every edit of the number.
                enableDisableButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tv_nickname = (TextView) findViewById(R.id.tv_nicknameValue);
        et_points = (SBEditText) findViewById(R.id.et_amountValue);
        et_points.setFilters(new InputFilter[]{new MoneyValueFilter(7, 2)});
        et_points.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // String.matches must match the whole text, so only a field holding exactly 0 or
                // exactly a dot is cleared. Typing 0 first empties the field, while 10 or 0.5
                // stay. Clearing calls this watcher again with empty text, which disables the
                // button.
                if (et_points.getText().toString().matches("^0") || et_points.getText().toString().matches("^\\.")) {
                    et_points.setText("");
                }
                enableDisableButton();
                et_points.requestFocus();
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
     * Watches the message field and refreshes the remaining-character label after each change.
     */
    private final TextWatcher textwatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateCharactersLeft();
        }
    };

    /**
     * The button is enabled only while both fields have text. The enabled state and icon change
     * only when they differ from the current state, so repeated edits don't reload the drawable.
     * The change goes through runOnUiThread, which runs it at once when already on the UI thread.
     */
    private void enableDisableButton() {
        // Enable or disable send button
        if (et_mobileNumber.getText().length() > 0 && et_points.length() > 0) {
            if (!btn_send.isEnabled()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn_send.setEnabled(true);
                        btn_send.setImageDrawable(ContextCompat.getDrawable(SendMoneyActivity.this, R.drawable.icn_send_b));
                    }
                });
            }
        } else {
            if (btn_send.isEnabled()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn_send.setEnabled(false);
                        btn_send.setImageDrawable(ContextCompat.getDrawable(SendMoneyActivity.this, R.drawable.icn_send_a));
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is to support the permission during runtime, handles user disallow permission on the app.
        // Re-requests the permission when the user return back to the app.
        if (needPermission) {
            // needPermission is cleared once the dialog is shown, so later resumes don't open it
            // again unless init() sets the flag anew.
            showRationaleForContact(new PermissionsDispatcherUtils.ShowContactsPermissionRequest(this), R.string.permission_details_contacts, "Allow READ CONTACTS Permission ?");
        }
    }

    /**
     * Opens the database helper and asks PermissionsDispatcherUtils whether contacts can be read.
     * A result of 1 loads them now, 2 defers to the rationale in onResume(), and any other value
     * leaves the contact lists unset. Database errors are also logged to Crashlytics, while any
     * other error is only printed.
     */
    private void init() {
        try {
            databaseHelper = getHelper();
            et_mobileNumber = (AutoCompleteTextView) findViewById(R.id.et_mobileNumberValue);

            int action = PermissionsDispatcherUtils.showContactsWithCheck(this, 1);
            if (action == 1) {
                showContacts();
            } else if (action == 2) {
                needPermission = true;
            }
        } catch (ClosedDatabaseHelperException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders the drop-down as a Recent Contacts title, the recent rows, a Phone Contacts title,
     * then the phone rows. Both SimpleAdapters bind the Name and Phone keys to the name and number
     * views. The same lists and keys go to setDataForFilter so that typing filters across both
     * lists.
     */
    private void setAdapters() {
        mergeAdapter = new MergeAdapter();

        SimpleAdapter phoneContactsAdapter = new SimpleAdapter(this, phoneContactsList, R.layout.custom_view_autocomplete, new String[]{"Name", "Phone"}, new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});

        recentContactsAdapter = new SimpleAdapter(this, recentContactsList, R.layout.custom_view_autocomplete, new String[]{"Name", "Phone"}, new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});

        mergeAdapter.setDataForFilter(phoneContactsList, recentContactsList, new String[]{"Name", "Phone"}, new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});

        mergeAdapter.addAdapter(new ListTitleAdapter(this, "Recent Contacts", recentContactsAdapter));
        mergeAdapter.addAdapter(recentContactsAdapter);

        mergeAdapter.addAdapter(new ListTitleAdapter(this, "Phone Contacts", phoneContactsAdapter));
        mergeAdapter.addAdapter(phoneContactsAdapter);

        mergeAdapter.setContactsAdapter(phoneContactsAdapter, recentContactsAdapter);

        et_mobileNumber.setAdapter(mergeAdapter);
    }

    /**
     * Runs when contacts access is available, either from init() or through the permission
     * dispatcher. It fills phone contacts from the device and recent contacts from the database,
     * starts a name lookup, and rebuilds the adapters over the new lists.
     */
    @NeedsPermission({Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
    public void showContacts() {

        try {
            phoneContactsList = new ArrayList<Map<String, String>>();
            phoneContactsList = ContactUtils.PopulatePeopleList(this, phoneContactsList);

            recentContactsList = new ArrayList<Map<String, String>>();
            recentContactsList = ContactUtils.PopulateRecentContacts(databaseHelper, recentContactsList);

            // call this to retrieve from the api
            ContactUtils.resolveContactNames(databaseHelper, this, new ResponseListenerAdapter<ArrayList<Contact>>() {
                @Override
                public void onReceiveResponse(ArrayList<Contact> response) {
                    recentContactsList = ContactUtils.PopulateRecentContacts(databaseHelper, recentContactsList);
                    recentContactsAdapter.notifyDataSetChanged();
                }
            });

            setAdapters();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results and request code to PermissionsDispatcherUtils together with
        // this activity.
        PermissionsDispatcherUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Called by the permission dispatcher and also directly from onResume().
     */
    @OnShowRationale({Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
    private void showRationaleForContact(PermissionRequest request, int message, String tag) {
        showRationaleDialog(message, tag, request);
    }

    /**
     * Stores the request for the dialog listeners, then shows a yes/cancel dialog with the
     * explanation text. needPermission is cleared only when a dialog is actually shown, so a null
     * builder leaves the next onResume to try again.
     */
    private void showRationaleDialog(final int explanation, final String tag, final PermissionRequest request) {

        String message = getResources().getString(explanation);
        permissionRequest = request;

        AlertDialog.Builder dialog = DialogUtils.createYesCancelDialog(this, message, tag, "Allow Permission", "Deny", onClickDialogListener, onClickDialogListener);

        if (dialog != null) {
            dialog.setOnDismissListener(onDismissListener);
            // Don't allow back button or outside touches to automatically cancel this request.
            dialog.setCancelable(false);
            dialog.show();
            needPermission = false;
        }
    }

    /**
     * Handles two request codes. Code 0 carries a picked contact URI, and code 1 is the passcode
     * screen started by onClickSignInListener. CliqqApp.activityResumed() runs first for every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        CliqqApp.activityResumed();

        if (requestCode == 0 && resultCode == RESULT_OK) {
            Cursor cursor = null;
            try {
                Uri result = data.getData();
                // The URI is queried with all columns, and the first row supplies the number and
                // the display name. Errors are swallowed, and the cursor is closed in finally in
                // every case.
                cursor = getContentResolver().query(result, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {

                    int phoneIndex = cursor.getColumnIndex(Phone.NUMBER);
                    String phoneNumber = cursor.getString(phoneIndex);

                    // Removing spaces for the mobilenumber
                    phoneNumber = ContactUtils.normalizeMobileNumber(phoneNumber);

                    et_mobileNumber.setText(phoneNumber);
                    et_mobileNumber.clearFocus();
                    // Moves focus to the amount, the next field to fill once a contact is chosen.
                    et_points.requestFocus();

                    int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                    String displayName = cursor.getString(nameIndex);

                    tv_nickname.setText(displayName);
                }
            } catch (Exception e) {
                // Do nothing
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (requestCode == 1 && -1 == resultCode) {
            int result = data.getIntExtra("result", -1);

            if (result == 0) {
                AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Success", "You are now signed in to your CLiQQ Wallet account.");

                if (builder != null && !isFinishing()) {
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isFinishing()) {
                                dismissDialog();
                                progressDialog = null;
                                // After OK, a non-cancelable progress dialog names the recipient
                                // stored by sendMoney(), and updateWallet() fetches a fresh
                                // balance before continuing.
                                progressDialog = ProgressDialog.show(SendMoneyActivity.this, "Sending CLiQQ e-Money", "Please wait while we try to send your CLiQQ e-Money to " + mobileNumber, true);
                                progressDialog.setCancelable(false);

                                updateWallet();
                            }
                        }
                    });

                    builder.show();
                }
            } else {
                AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Error", "Sorry an error occurred while signing in. Please sign in again.");

                if (builder != null && !isFinishing()) {
                    builder.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Shows the passcode prompt again so the user can retry sign-in.
                            signInAlertBuilder();
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Does nothing when no progress dialog exists or when it is already hidden.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The progress dialog is dismissed when a complete balance arrives or the request fails.
     */
    private void updateWallet() {
        try {
            final DatabaseHelper helper = getHelper();

            // On a response with a balance, the balance is saved to the database and to the cache
            // with a timestamp. It is then read back from the cache for the same check sendMoney()
            // makes.
            CliqqAPI.getInstance(getApplicationContext()).getWalletBalance(new Response.Listener<WalletBalanceResponse>() {
                @Override
                public void onResponse(WalletBalanceResponse response) {
                    if (response != null && response.data != null && response.data.balance != null) {
                        dismissDialog();

                        Wallet.setWalletBalance(helper, response.data.balance);
                        CacheManager.put("wallet_balance", response.data.balance.toPlainString());
                        CacheManager.timestamp("wallet_last_updated");

                        String cachedWalletBalance = CacheManager.get("wallet_balance");

                        if (cachedWalletBalance == null) {
                            cachedWalletBalance = "0";
                        }

                        try {
                            // BigDecimal.compareTo returns 1 only when money is larger. Sending
                            // 150.00 against a balance of 100.50 shows the error, while 100.50
                            // against 100.50 returns 0 and proceeds. Scale is ignored, so 100.5
                            // and 100.50 compare equal.
                            if (money.compareTo(new BigDecimal(cachedWalletBalance)) == 1) {
                                throw new IllegalArgumentException("You do not have enough money to give.");
                            } else {
                                sendMoney(mobileNumber, money);
                            }
                        } catch (IllegalArgumentException e) {
                            AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(SendMoneyActivity.this, "Error", e.getMessage());

                            if (builder != null) {
                                builder.show();
                            }
                            Log.e("SendMoney", null, e);
                        }

                    } else {
                        // When the response is missing its balance, or the request fails, the
                        // progress dialog is closed and an error is shown.
                        onWalletUpdateFailed();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    onWalletUpdateFailed();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes the progress dialog and, unless the activity is finishing, tells the user the balance
     * could not be fetched.
     */
    private void onWalletUpdateFailed() {
        dismissDialog();
        AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(SendMoneyActivity.this, "Error", "Sorry, we could not get your wallet balance. Please try again.");
        if (builder != null && !isFinishing()) {
            builder.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy(). Nulling the field means a repeated call skips the
        // unregister.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending GetAccountRequest requests once the screen is no longer visible.
        CliqqAPI.cancel(GetAccountRequest.class, this.getApplicationContext());
    }

    /**
     * Validates the number and amount, stores both in fields, then either checks the cached
     * balance and hands off or asks for the passcode. The catch blocks route errors by type:
     * CliqqException goes through DialogUtils.displayDialog, IllegalArgumentException shows an
     * Error info dialog, and anything else is titled Sending Failed.
     */
    private void sendMoney() {
        try {
            String TAG = "SEND MONEY";
            CliqqApp.ensureNetworkIsAvailable(SendMoneyActivity.this, TAG);

            KeyboardUtils.hideKeyboard(SendMoneyActivity.this);

            String mobileNumber = et_mobileNumber.getText().toString();

            // Removing spaces for the mobilenumber
            mobileNumber = ContactUtils.normalizeMobileNumber(mobileNumber);

            // Checks run in order. An empty field asks for a number. A non-empty field whose
            // normalized form is not 12 characters is invalid. Otherwise the raw text without
            // spaces must pass PhoneNumberUtils.isGlobalPhoneNumber. The invalid cases throw plain
            // Exception, so they reach the last catch.
            if (mobileNumber.length() == 0 && et_mobileNumber.getText().toString().length() == 0) {
                throw new IllegalArgumentException("Please input the mobile number of the Cliqq user you wish to send to.");
            } else if (mobileNumber.length() != 12 && et_mobileNumber.getText().toString().length() > 0) {
                throw new Exception("Invalid mobile number.");
            } else if (!PhoneNumberUtils.isGlobalPhoneNumber(et_mobileNumber.getText().toString().replaceAll(" ", ""))) {
                throw new Exception("Invalid mobile number.");
            }

            // Kept for the passcode path, where the number is needed after onActivityResult.
            this.mobileNumber = mobileNumber;

            Editable pointsText = et_points.getText();

            // Dots are removed only for this emptiness test. An amount of just a dot becomes empty
            // and asks for an amount instead of failing to parse.
            String test = pointsText.toString().replaceAll("\\.", "");
            if (test.length() == 0) {
                throw new IllegalArgumentException("Please specify how much money you wish to send.");
            }

            // A parse failure throws NumberFormatException, a subclass of
            // IllegalArgumentException, so its message appears in the Error info dialog.
            money = new BigDecimal(pointsText.toString());

            // Catches zero amounts that the amount watcher lets through, such as editing 10.00
            // down to 0.00.
            if (money.compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Please enter a positive amount of money to send.");
            }

            // Rounds up to two places. 12.5 becomes 12.50, and 12.341 becomes 12.35, because
            // CEILING moves positive values upward.
            money = money.setScale(2, RoundingMode.CEILING);

            String cachedWalletBalance = CacheManager.get("wallet_balance");

            // With a stored token, the cached balance is checked here. A missing cache counts as
            // 0, so any positive amount is rejected. Without a token the passcode prompt opens,
            // and updateWallet() repeats this check with a fresh balance after sign-in.
            if (WalletCredentialsII.hasRopcToken(getHelper())) {
                if (cachedWalletBalance == null) {
                    cachedWalletBalance = "0";
                }

                if (money.compareTo(new BigDecimal(cachedWalletBalance)) == 1) {
                    throw new IllegalArgumentException("You do not have enough money to give.");
                } else {
                    sendMoney(this.mobileNumber, money);
                }
            } else {
                signInAlertBuilder();
            }
        } catch (CliqqException e) {
            DialogUtils.displayDialog(this, e);
        } catch (IllegalArgumentException e) {
            AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(SendMoneyActivity.this, "Error", e.getMessage());

            if (builder != null) {
                builder.show();
            }
            Log.e("SendMoney", null, e);
        } catch (Exception e) {
            DialogUtils.displayDialog(SendMoneyActivity.this, "Sending Failed", e.getMessage());
            Log.e("Send Money", null, e);
        }
    }

    private final DialogInterface.OnClickListener onClickSignInListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    Intent intent = new Intent(SendMoneyActivity.this, WalletPinActivity.class);
                    intent.putExtra("toDo", "set passcode");
                    startActivityForResult(intent, 1);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Dismisses the dialog held in alertDialog if it is showing, then shows a Continue/Cancel
     * passcode prompt unless the activity is finishing.
     */
    private void signInAlertBuilder() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        String title = "Enter passcode";
        String message = "Enter your passcode now to do wallet-related transactions.";

        AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(SendMoneyActivity.this, title, message, "Continue", "Cancel", onClickSignInListener, onClickSignInListener);

        if (builder != null && !isFinishing()) {
            builder.show();
            alertDialog = builder.create();
        }
    }


    /**
     * Hands the transfer to WalletPinActivity with the action Send e-Money. The amount goes as a
     * plain string with two decimals, so 12.5 becomes 12.50 and never 1.25E+1. The message is read
     * from its field at this moment. The activity is started without a result, and this screen
     * closes later through Receiver.
     */
    private void sendMoney(final String mobileNumber, final BigDecimal points) {

        BigDecimal intendedAmount = points.setScale(2, RoundingMode.CEILING);

        Intent intentToDetails = new Intent(SendMoneyActivity.this, WalletPinActivity.class);
        intentToDetails.putExtra("toDo", "Send e-Money");
        intentToDetails.putExtra("recipient", mobileNumber);
        intentToDetails.putExtra("amount", intendedAmount.toPlainString());
        intentToDetails.putExtra("message", et_messageValue.getText().toString());
        startActivity(intentToDetails);
    }

    private void updateCharactersLeft() {
        // Counts characters typed against MAX_CHARACTERS. With 30 typed the label shows 0
        // characters left.
        int charactersLeft = MAX_CHARACTERS - et_messageValue.getText().toString().length();

        String messageToDisplay = "Include a message (" + charactersLeft + " characters left)";

        tv_messageLabel.setText(messageToDisplay);
    }

    /**
     * Enter runs the same validation as the send button. True is returned for every key, so each
     * key event given to this listener counts as handled.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Send when the "enter" key is pressed
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            sendMoney();
        }
        return true;
    }

    /**
     * Finishes this screen only when the from extra equals transactionDetailsActivity. Other
     * broadcasts on the same action are ignored.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromActivity = intent.getStringExtra("from");

            if ("transactionDetailsActivity".equals(fromActivity)) {
                finish();
            }
        }
    }
}
