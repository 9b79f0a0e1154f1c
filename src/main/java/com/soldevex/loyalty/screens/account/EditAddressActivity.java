/*
 * Lets the user edit the address of the stored account and send it to the server. onStart loads
 * the account objects through AccountManager and fills the text field. The update button trims the
 * input, writes it into both loaded objects and calls updateProfile. updateProfile shows a
 * progress dialog that cannot be cancelled and sends only the Account through CliqqAPI, with
 * updateProfileListener as both success and error callback. On success the database row is updated
 * and the screen closes once the confirmation dialog is dismissed; on error the object is reloaded
 * from the database, dropping the unsaved address.
 */
package com.soldevex.loyalty.screens.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Exceptions.NoNetworkException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.UpdateAccountRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

public class EditAddressActivity extends CliqqActivity {

    /**
     * Static logging handle; it only records the messages of caught network and database
     * exceptions.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Loaded in onStart and may be null when AccountManager finds no account; the typed address is
     * then not stored on it.
     */
    private Account account;
    private AccountV2 accountv2;
    private EditText et_address;
    private ProgressDialog progressDialog;

    /**
     * The network check runs first. If ensureNetworkIsAvailable throws NoNetworkException, the
     * keyboard stays open, the accounts are unchanged, no request is sent and the exception is
     * only logged.
     */
    private View.OnClickListener updateAddressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CliqqApp.ensureNetworkIsAvailable(EditAddressActivity.this, "UPDATE PROFILE");

                KeyboardUtils.hideKeyboard(EditAddressActivity.this);

                // Trimmed, so the input "  12 Main St " becomes "12 Main St". An all-blank field
                // yields an empty string, which is still sent.
                String address = et_address.getText().toString().trim();

                // The address is set only on the in-memory objects here; the database row is
                // written only after a successful reply.
                if (account != null) {
                    account.setAddress(address);
                }
                if (accountv2 != null) {
                    accountv2.setAddress(address);
                }


                updateProfile();

            } catch (NoNetworkException e) {
                EditAddressActivity.crashlytics.log(e.getMessage());
            }
        }
    };

    /**
     * Used as both the success and the error listener for the account update request.
     */
    private final ResponseListenerAdapter<MessageResponse> updateProfileListener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            try {
                progressDialog.dismiss();
                // Reloads the account from the database, overwriting the address the click
                // listener set in memory, so a failed update does not leave the unsaved address on
                // the object.
                getHelper().getDao(Account.class).refresh(account);

                Dialog dialog;
                Context context = EditAddressActivity.this;
                String title = context.getString(R.string.error_update_address_title);
                if (error instanceof CliqqVolleyError) {
                    CliqqVolleyError cliqqVolleyError = (CliqqVolleyError) error;

                    // A dialog message containing "BLOCKED" or "authentication", or an HTTP 401
                    // status, is treated as a blocked account. The thrown exception is handled by
                    // the catch clauses below instead of showing the normal error dialog.
                    if ((cliqqVolleyError.getDialogMessage() != null && (cliqqVolleyError.getDialogMessage().contains("BLOCKED")
                            || cliqqVolleyError.getDialogMessage().contains("authentication")))
                            || 401 == cliqqVolleyError.getResponseStatus()) {
                        throw new BlockedAccountException(EditAddressActivity.this);
                    }

                    DialogUtils.displayDialog(EditAddressActivity.this, cliqqVolleyError);
                } else {
                    // Other errors get a generic dialog titled with the address-update error
                    // string; when createErrorDialog returns null, nothing is shown.
                    dialog = DialogUtils.createErrorDialog(context, title, error);
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            } catch (CliqqException exception) {
                DialogUtils.displayDialog(EditAddressActivity.this, exception);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onReceiveResponse(MessageResponse response) {
            // Only status 200 goes on to validation; any other status shows a fixed error message
            // and leaves the database unchanged.
            if (response.status == 200) {
                EditAddressActivity activity = EditAddressActivity.this;
                try {
                    progressDialog.dismiss();
                    // validate may throw a CliqqException, which the catch below shows as a
                    // dialog; the database is then not updated.
                    NoNetworkResponseException.validate(activity, "Update Profile", response);
                    // The new address is saved locally and the success dialog shown only when
                    // handle returns true.
                    if (response.handle(activity)) {
                        getHelper().getDao(Account.class).update(account);

                        Dialog dialog = DialogUtils.createInfoDialog(
                                EditAddressActivity.this,
                                "Success",
                                "Your address is successfully updated.");

                        if (dialog != null) {
                            // The screen finishes only when the user dismisses the success dialog;
                            // if the dialog could not be created, the screen stays open.
                            dialog.setOnDismissListener((DialogInterface dialogInterface) -> EditAddressActivity.this.finish());
                            dialog.show();
                        }
                    }
                } catch (CliqqException exception) {
                    DialogUtils.displayDialog(activity, exception);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                try {
                    progressDialog.dismiss();

                    DialogUtils.displayDialog(
                            EditAddressActivity.this,
                            "Error",
                            "Sorry, your address could not "
                                    + "be updated. Please try again later.");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    };

    private void updateProfile() {
        // Created for each update and not cancellable, so the user cannot send a second request
        // until a listener dismisses it.
        progressDialog = ProgressDialog.show(this, "Updating Address",
                "Please wait while we are updating your address.", true);
        progressDialog.setCancelable(false);

        // Only the Account object is sent; accountv2 gets the address in memory only.
        CliqqAPI.getInstance(getApplicationContext()).updateAccountDetails(
                account, updateProfileListener, updateProfileListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        initializeAppBar(this);

        et_address = findViewById(R.id.et_address);
        ImageButton btn_update = findViewById(R.id.btn_update);

        btn_update.setOnClickListener(updateAddressListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            DatabaseHelper helper = getHelper();
            // Reloaded on every start, so returning to the screen replaces text typed before it
            // was stopped with the stored address.
            account = AccountManager.getInstance(helper);
            accountv2 = AccountManager.getInstanceV2(helper);
            if (account != null && account.getAddress() != null) {
                et_address.setText(account.getAddress());
                // Places the cursor after the loaded text.
                et_address.setSelection(et_address.getText().length());
            } else {
                et_address.setText("");
            }

            KeyboardUtils.hideKeyboard(this);
        } catch (ClosedDatabaseHelperException exception) {
            exception.printStackTrace();
            crashlytics.log(exception.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Cancels pending update requests when the screen is destroyed, so callbacks do not arrive
        // after its helper is released; while it is only stopped, the reply still closes the dialog.
        CliqqAPI.cancel(UpdateAccountRequest.class, getApplicationContext());
        super.onDestroy();
    }
}
