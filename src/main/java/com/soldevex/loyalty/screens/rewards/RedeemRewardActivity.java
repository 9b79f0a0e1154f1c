/*
 * The steps run in this order: onCreate, confirm from the button, a yes dialog, proceed,
 * optionally the passcode screen and its result, then send. A single listener object handles both
 * the answer and the network error of send and calls done on success. The fields reward, gift,
 * recipient and promoCode carry the choices between steps, and promoCode and the recipient's
 * number survive recreation through the saved state. For a gift, the number field suggests recent
 * recipients and phone contacts once READ_CONTACTS is granted, and the rationale dialog is shown
 * from onResume.
 */
package com.soldevex.loyalty.screens.rewards;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.ListTitleAdapter;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.MergeAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.EmptyArgumentException;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.RefreshAccountListener;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.screens.utils.PermissionsDispatcherUtils;
import com.soldevex.loyalty.screens.wallet.WalletPinActivity;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

/**
 * Redeems the reward of the extra "reward" (an Offer), with a promo code when one is typed (a
 * promo reward needs one), or, with the extra "gift" true, gives it to another member's mobile
 * number with a message. A reward paid from the wallet asks for the wallet passcode first
 * (WalletPinActivity, request 1, whose result "todo" says to go on). On success the balance is
 * refreshed and the screen closes.
 */
public class RedeemRewardActivity extends DataActivity {

    /**
     * Checked before ContactUtils.PICK_CONTACT in onActivityResult, so a result with this code
     * always takes the passcode branch.
     */
    private static final int REQUEST_WALLET_PIN = 1;

    private Offer reward;
    private boolean gift;
    /**
     * Set by confirm for a gift or restored from its saved number; send and done read it without a
     * null check, so it must be set before a gift is sent.
     */
    private Contact recipient;
    /**
     * Set from the field by confirm for a redemption and restored on recreation; for a gift it
     * stays null unless restored, and send and done test gift before reading it.
     */
    private String promoCode;
    /**
     * Set when the contacts check answers 2 and cleared once the rationale dialog shows, so a
     * dialog that could not show is tried again on the next resume.
     */
    private Boolean needPermission = false;

    private AutoCompleteTextView et_mobileNumber;
    private TextView tv_nickname;
    private EditText et_message;
    private EditText et_promoCode;
    private ProgressDialog progressDialog;

    /**
     * Suggestion rows keyed Name and Phone, built by showContacts; recentContactsList is refilled
     * in place when names resolve, so its adapter sees the change.
     */
    private ArrayList<Map<String, String>> phoneContactsList;
    private ArrayList<Map<String, String>> recentContactsList;
    private SimpleAdapter recentContactsAdapter;
    /**
     * The pending contacts request from the rationale dialog, which permissionListener answers.
     */
    private PermissionRequest permissionRequest;

    /**
     * Deny, or any button other than the positive one, cancels the request, so the dispatcher
     * always gets an answer.
     */
    private final DialogInterface.OnClickListener permissionListener = (dialog, which) -> {
        if (permissionRequest == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            permissionRequest.proceed();
        } else {
            permissionRequest.cancel();
        }
    };

    /**
     * send passes this one object as both success and error listener to every request, and both
     * paths dismiss the progress dialog first.
     */
    private final ResponseListenerAdapter<MessageResponse> listener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveResponse(MessageResponse response) {
            dismissProgress();
            try {
                // Success needs handle to return true and status 0; otherwise response.message
                // shows under failedTitle, and a CliqqException from handle shows its own dialog.
                if (response.handle(RedeemRewardActivity.this) && response.status == 0) {
                    done(response.message);
                } else {
                    DialogUtils.displayDialog(RedeemRewardActivity.this, failedTitle(), response.message);
                }
            } catch (CliqqException e) {
                DialogUtils.displayDialog(RedeemRewardActivity.this, e);
            }
        }

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            dismissProgress();
            if (error instanceof CliqqVolleyError) {
                CliqqVolleyError cliqqError = (CliqqVolleyError) error;
                String message = cliqqError.getDialogMessage();
                // The substring test is case-sensitive: "Account BLOCKED" or "authentication
                // failed" shows the blocked-account dialog, while "Authentication failed" does
                // not.
                if (message != null && (message.contains("BLOCKED") || message.contains("authentication"))) {
                    DialogUtils.displayDialog(RedeemRewardActivity.this, new BlockedAccountException(RedeemRewardActivity.this));
                } else {
                    DialogUtils.displayDialog(RedeemRewardActivity.this, cliqqError);
                }
            } else {
                // An error that is not a CliqqVolleyError carries no dialog text, so a fixed
                // message is used.
                DialogUtils.displayDialog(RedeemRewardActivity.this, failedTitle(),
                        "For some reason, an error occurred while processing your transaction.");
            }
        }
    };

    /** Reported by WalletPinActivity for each wrong passcode given to pay a gift. */
    public static void invalidWalletPin(Context context, Offer offer, Contact recipient) {
        reportPinError(context, offer, recipient, "Invalid Wallet Pin");
    }

    /** Reported by WalletPinActivity when the wrong passcodes of a gift reach the limit. */
    public static void walletPinTriesExceeded(Context context, Offer offer, Contact recipient) {
        reportPinError(context, offer, recipient, "Wallet pin retries exceeded.");
    }

    /**
     * Both PIN errors send the same gift event category. Only the error text, the fixed label, the
     * reward title and the two mobile numbers are filled, and a null offer or recipient sends null
     * in its place.
     */
    private static void reportPinError(Context context, Offer offer, Contact recipient, String error) {
        ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_LOYALTY_RC_GIFT_E,
                error,
                "incorrect_pin_input",
                null,
                null,
                null,
                null,
                offer != null ? offer.getOfferTitle() : null,
                null,
                CacheManager.getMobileNumber(),
                recipient != null ? recipient.getMobileNumber() : null,
                context);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reward = (Offer) getIntent().getSerializableExtra("reward");
        gift = getIntent().getBooleanExtra("gift", false);
        // Returning before setContentView leaves every view field unset.
        if (reward == null) {
            finish();
            return;
        }
        // Restores what confirm had set; the recipient is looked up again by number, and a failed
        // lookup leaves it null.
        if (savedInstanceState != null) {
            promoCode = savedInstanceState.getString("promoCode");
            String recipientNumber = savedInstanceState.getString("recipientNumber");
            if (recipientNumber != null) {
                try {
                    recipient = Contact.getContact(getHelper(), recipientNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        setContentView(R.layout.activity_redeem_reward);
        initializeAppBar(this);
        setTitle(gift ? "Give as Gift" : "Redeem Reward");

        ((TextView) findViewById(R.id.tv_title)).setText(reward.getOfferTitle());
        // With no required points, the cost line keeps its layout text.
        if (reward.getRequiredPoints() != null) {
            ((TextView) findViewById(R.id.tv_cost)).setText(reward.getRequiredPoints().getBalanceAndLabel(reward));
        }

        et_mobileNumber = findViewById(R.id.et_mobileNumberValue);
        tv_nickname = findViewById(R.id.tv_nicknameValue);
        et_message = findViewById(R.id.et_messageValue);
        et_promoCode = findViewById(R.id.et_promoCode);
        // A gift takes a recipient and a message; a redemption takes a promo code.
        findViewById(R.id.layout_recipient).setVisibility(gift ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_promoCode).setVisibility(gift ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_confirm).setOnClickListener(v -> confirm());

        if (gift) {
            et_mobileNumber.setOnClickListener(v -> et_mobileNumber.showDropDown());
            // The touch listener's return value decides whether the touch is consumed, and
            // ContactUtils.isPhonebook makes that choice.
            et_mobileNumber.setOnTouchListener((v, event) -> ContactUtils.isPhonebook(event, et_mobileNumber, this));
            et_mobileNumber.setOnItemClickListener((parent, view, position, id) -> {
                // getPhoneName gives the number at index 0 and the name at index 1; the number is
                // normalized before it fills the field, and focus moves to the message.
                String[] phoneName = ContactUtils.getPhoneName(parent, position);
                et_mobileNumber.setText(ContactUtils.normalizeMobileNumber(phoneName[0]));
                tv_nickname.setText(phoneName[1]);
                et_message.requestFocus();
            });
            // 1 loads the contacts now; 2 shows the rationale once the screen is up (onResume).
            int checkCode = PermissionsDispatcherUtils.showContactsWithCheck(this, PermissionsDispatcherUtils.REQUEST_SHOWCONTACTS);
            // Any other code starts nothing here.
            if (checkCode == 1) {
                showContacts();
            } else if (checkCode == 2) {
                needPermission = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the recipient's number is saved, and onCreate reloads the Contact from the database
        // with it.
        outState.putString("promoCode", promoCode);
        if (recipient != null) {
            outState.putString("recipientNumber", recipient.getMobileNumber());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needPermission) {
            showRationaleForContact(new PermissionsDispatcherUtils.ShowContactsPermissionRequest(this),
                    R.string.permission_details_contacts, "Allow READ CONTACTS Permission ?");
        }
    }

    /**
     * Checks what the user typed and asks for confirmation. A gift needs a mobile number that
     * normalizes to 12 digits; a promo reward needs its code.
     */
    private void confirm() {
        try {
            String message;
            if (gift) {
                // Checks run in order: blank input, then the normalized length and the
                // global-number test on the input with spaces removed, e.g. "0917 123 4567" is
                // tested as "09171234567".
                String input = et_mobileNumber.getText().toString();
                String number = ContactUtils.normalizeMobileNumber(input);
                if (input.trim().isEmpty()) {
                    throw new EmptyArgumentException(this, "recipient mobile number");
                } else if (number.length() != 12 || !PhoneNumberUtils.isGlobalPhoneNumber(input.replaceAll(" ", ""))) {
                    DialogUtils.displayDialog(this, "Sending Failed", "Invalid mobile number.");
                    return;
                }
                // The recipient is set before the yes dialog, so proceed and send use this one; a
                // lookup that throws lands in the generic catch, which only logs and shows
                // nothing.
                recipient = Contact.getContact(getHelper(), number);
                message = "Are you sure you want to give " + reward.getOfferTitle() + " to " + number + "?";
            } else {
                promoCode = et_promoCode.getText().toString().trim();
                // An empty code is allowed unless the reward's required points are of type promo.
                if (promoCode.isEmpty() && isType(Balance.BaseType.promo)) {
                    throw new EmptyArgumentException(this, "promo code");
                }
                message = "Are you sure you want to redeem " + reward.getOfferTitle() + "?";
            }
            // The title is the screen title set in onCreate, either "Give as Gift" or "Redeem
            // Reward"; no dialog shows when the builder is null or the screen is finishing.
            AlertDialog.Builder dialog = DialogUtils.createYesCancelDialog(this, getTitle().toString(), message,
                    (d, which) -> proceed());
            if (dialog != null && !isFinishing()) {
                dialog.show();
            }
        } catch (CliqqException e) {
            DialogUtils.displayDialog(this, e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A wallet reward is paid only after the wallet passcode. */
    private void proceed() {
        // Every other type, including a reward with no required points, is sent at once.
        if (isType(Balance.BaseType.wallet_item)) {
            Intent intent = new Intent(this, WalletPinActivity.class);
            intent.putExtra("toDo", gift ? WalletPinActivity.transactionGiveWalletItem : WalletPinActivity.transactionRedeemWalletItem);
            intent.putExtra("reward", reward);
            intent.putExtra("recipient", recipient);
            startActivityForResult(intent, REQUEST_WALLET_PIN);
        } else {
            send();
        }
    }

    private void send() {
        // Shown before the request, and the listener dismisses it on every answer.
        progressDialog = ProgressDialog.show(this, gift ? "Sending gift" : "Redeeming reward", "Please wait...");
        CliqqAPI api = CliqqAPI.getInstance(getApplicationContext());
        if (gift) {
            // giveGift's parameters are named recipient, message, id, but its request takes the
            // product code, the recipient's number and the message in that order.
            api.giveGift(reward.getCode(), recipient.getMobileNumber(), et_message.getText().toString().trim(), listener, listener);
        } else if (promoCode.isEmpty()) {
            // A redemption with an empty code uses the plain endpoint; promoCode is non-null here
            // because confirm set it or it was restored.
            api.redeemReward(reward.getCode(), listener, listener);
        } else {
            api.redeemRewardWithPromoCode(reward.getCode(), promoCode, listener, listener);
        }
    }

    /** Tells the user, then refreshes the balances the reward was paid from and closes. */
    private void done(String serverMessage) {
        String message;
        if (gift) {
            // setLastAccessedNow gets a helper that is null when getHelper fails.
            recipient.setLastAccessedNow(getHelperOrNull());
            message = "You gave " + reward.getOfferTitle() + " to " + recipient + ".";
        } else {
            message = "You redeemed " + reward.getOfferTitle() + ". Find it in your rewards history.";
        }
        HashMap<String, Object> event = new HashMap<>();
        event.put("product", reward.getOfferTitle());
        NetcoreUtils nc = new NetcoreUtils();
        // Worked case: a gift tracks Loyalty_RC_Gift, a redemption with promoCode "" tracks
        // Use_Points, and one with "ABC" tracks App_Redemption_RC_PromoCodeApplied; gift is tested
        // first, so a gift never reads promoCode.
        nc.trackEvent(gift ? nc.Loyalty_RC_Gift : promoCode.isEmpty() ? nc.Use_Points : nc.App_Redemption_RC_PromoCodeApplied, event);
        // The server's own text, when present, goes on a new line after the local message.
        if (serverMessage != null && !serverMessage.isEmpty()) {
            message += "\n" + serverMessage;
        }
        AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, gift ? "Gift sent!" : "Reward redeemed!", message);
        // With no dialog, the refresh and finish below never run and the screen stays open.
        if (builder == null || isFinishing()) {
            return;
        }
        // The refresh starts only when the dialog is dismissed; both done and error finish the
        // screen, so it closes whatever the account call returns.
        builder.setOnDismissListener(dialog -> {
            RefreshAccountListener refresh = new RefreshAccountListener(getHelperOrNull(), new Done() {
                @Override
                public void done() {
                    finish();
                }

                @Override
                public void error(int errorCode) {
                    finish();
                }
            });
            CliqqAPI.getInstance(getApplicationContext()).getAccountDetails(refresh, refresh);
        });
        builder.show();
    }

    private boolean isType(Balance.BaseType type) {
        // A reward with no required points matches no type, so it needs neither a promo code nor
        // the passcode.
        return reward.getRequiredPoints() != null && reward.getRequiredPoints().getBaseType() == type;
    }

    private String failedTitle() {
        return gift ? "Gift failed" : "Redemption failed";
    }

    /**
     * Any exception from getHelper becomes null, and callers pass that on without checking.
     */
    private DatabaseHelper getHelperOrNull() {
        try {
            return getHelper();
        } catch (Exception e) {
            return null;
        }
    }

    private void dismissProgress() {
        // An answer can arrive after the screen started finishing, and the dialog is then left
        // alone.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WALLET_PIN) {
            // The passcode screen answers "redeem" or "give" once the passcode is right.
            if (resultCode == RESULT_OK && data != null && data.getStringExtra("todo") != null) {
                send();
            }
        } else if (requestCode == ContactUtils.PICK_CONTACT && resultCode == Activity.RESULT_OK && data != null) {
            pickedContact(data.getData());
        }
    }

    /** Fills the number and the name of the contact picked in the phone book. */
    private void pickedContact(Uri uri) {
        if (uri == null) {
            return;
        }
        // try-with-resources closes the cursor, and only the first row is read.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex gives -1 for a missing column, and getString then throws; the
                // catch below logs it, leaving the fields as far as they were filled.
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                et_mobileNumber.setText(ContactUtils.normalizeMobileNumber(number));
                tv_nickname.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                et_message.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission answer goes to PermissionsDispatcherUtils, where REQUEST_SHOWCONTACTS
        // is defined.
        PermissionsDispatcherUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /** The phone's contacts and the recent recipients become the number field's suggestions. */
    @NeedsPermission({Manifest.permission.READ_CONTACTS})
    public void showContacts() {
        try {
            DatabaseHelper helper = getHelper();
            phoneContactsList = ContactUtils.PopulatePeopleList(this, new ArrayList<>());
            recentContactsList = ContactUtils.PopulateRecentContacts(helper, new ArrayList<>());
            // Resolved names come back through this callback, which refills recentContactsList in
            // place (the list the recent adapter was built on) and notifies that adapter through
            // runOnUiThread.
            ContactUtils.resolveContactNames(helper, this, new ResponseListenerAdapter<ArrayList<Contact>>() {
                @Override
                public void onReceiveResponse(ArrayList<Contact> response) {
                    ContactUtils.PopulateRecentContacts(helper, recentContactsList);
                    runOnUiThread(() -> recentContactsAdapter.notifyDataSetChanged());
                }
            });

            // Keys Name and Phone map to the name and number views of each suggestion row.
            String[] from = new String[]{"Name", "Phone"};
            int[] to = new int[]{R.id.tv_contactName, R.id.tv_contactNumnber};
            SimpleAdapter phoneContactsAdapter = new SimpleAdapter(this, phoneContactsList, R.layout.custom_view_autocomplete, from, to);
            recentContactsAdapter = new SimpleAdapter(this, recentContactsList, R.layout.custom_view_autocomplete, from, to);
            MergeAdapter mergeAdapter = new MergeAdapter();
            mergeAdapter.setDataForFilter(phoneContactsList, recentContactsList, from, to);
            // Suggestion order: a Recent Contacts title, the recents, a Phone Contacts title, then
            // the phone contacts; setDataForFilter gets the same two lists for filtering.
            mergeAdapter.addAdapter(new ListTitleAdapter(this, "Recent Contacts", recentContactsAdapter));
            mergeAdapter.addAdapter(recentContactsAdapter);
            mergeAdapter.addAdapter(new ListTitleAdapter(this, "Phone Contacts", phoneContactsAdapter));
            mergeAdapter.addAdapter(phoneContactsAdapter);
            mergeAdapter.setContactsAdapter(phoneContactsAdapter, recentContactsAdapter);
            et_mobileNumber.setAdapter(mergeAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnShowRationale({Manifest.permission.READ_CONTACTS})
    public void showRationaleForContact(PermissionRequest request, int messageResId, String title) {
        // Kept for permissionListener, which answers it from the dialog's buttons.
        permissionRequest = request;
        AlertDialog.Builder dialog = DialogUtils.createYesCancelDialog(this, title, getString(messageResId),
                "Allow Permission", "Deny", permissionListener, permissionListener);
        if (dialog != null && !isFinishing()) {
            // The dialog cannot be cancelled, so one of its two buttons always answers the
            // request.
            dialog.setCancelable(false);
            dialog.show();
            needPermission = false;
        }
    }
}
