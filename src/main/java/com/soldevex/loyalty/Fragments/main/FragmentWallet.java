/*
 * Shows the wallet screen inside its host activity. It inflates the layout, embeds a card fragment
 * that answers pull-to-refresh, and wires five icon buttons that open wallet screens. Every resume
 * runs a chain of checks: blocked-account arguments first, then a non-empty email, then
 * WalletCredentialsII.doWalletActivity, which reports back through three listeners. Those
 * listeners either open the passcode screen for a result, show an inline refresh card, or call
 * getTotpKey and getServerTime, whose failures go to errorListener. onActivityResult turns the
 * passcode and email screens' answers into the host's result and feeds ropcListener, while
 * progressDialog, alertDialog and the swipe layout are shared by all these paths.
 */
package com.soldevex.loyalty.Fragments.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.BadAccessTokenException;
import com.soldevex.loyalty.Fragments.DataFragment;
import com.soldevex.loyalty.Fragments.card.FragmentWalletCard;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.account.WalletEditProfileActivity;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.screens.wallet.AddMoneyActivity;
import com.soldevex.loyalty.screens.wallet.CliqqWalletActivity;
import com.soldevex.loyalty.screens.wallet.RequestMoneyActivity;
import com.soldevex.loyalty.screens.wallet.SendMoneyActivity;
import com.soldevex.loyalty.screens.wallet.WalletPinActivity;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.billers.GetBillersCategoryListRequest;
import com.soldevex.loyalty.tools.httprequest.requests.billers.GetBillersRequest;
import com.soldevex.loyalty.tools.httprequest.requests.billers.SendPaymentTransactionRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.HasPinResponse;

import java.util.Date;

public class FragmentWallet extends DataFragment {
    /**
     * These three texts are both what the user reads and the keys setPinDialog switches on to pick
     * the button label and action, so editing one changes both.
     */
    private static final String MESSAGE_SET_PASSCODE = "Enter your passcode now to do wallet-related transactions.";
    private static final String MESSAGE_SETUP_PASSCODE = "Set up your passcode now to do wallet-related transactions.";
    private static final String GET_WALLET_TIME_ERROR = "Sorry, can't connect to the server. Please click the refresh button to reconnect.";

    private Context context;
    private FragmentWalletCard fragmentWalletCard;
    /**
     * Read from the "isForceUpdate" argument in onCreateView, and read only by errorListener,
     * where it enables the retry on an expired access token.
     */
    private Boolean isForeceUpdate = false;
    /**
     * Created on first need and reused afterwards; dismissDialog hides it whenever a success
     * listener fires.
     */
    private ProgressDialog progressDialog;
    /**
     * Keeps the last passcode setup prompt so a repeated setPinDialog call dismisses it before
     * building a new one.
     */
    private AlertDialog alertDialog;
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Request code 1 is the passcode register or set screen, 3 is set passcode after the pin
     * inquiry found a pin, and 2 is the email edit screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called for every result, whatever the request code, before any branch runs.
        CliqqApp.activityResumed();
        if (requestCode == 1 && getActivity() != null && !getActivity().isFinishing()) {
            if (Activity.RESULT_OK == resultCode) {
                // A missing "result" extra reads as -1, so only an explicit 0 counts as success;
                // either way ropcListener runs, and it ignores its argument, so the follow-up
                // calls happen in both cases.
                if (data.getIntExtra("result", -1) == 0) {
                    getActivity().setResult(Activity.RESULT_OK);
                    ropcListener.onResponse(true);
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    ropcListener.onResponse(false);
                }
                // When the host was opened with "prev" equal to "points_to_peso" in any case, it
                // closes right after its result is set, so its caller gets that result at once.
                if (getActivity().getIntent().getStringExtra("prev") != null && getActivity().getIntent().getStringExtra("prev").equalsIgnoreCase("points_to_peso")) {
                    getActivity().finish();
                }
            } else {
                // Any non-OK result, such as the user backing out of the passcode screen, closes
                // the host, since the wallet cannot be used without a passcode.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                }
            }
        } else if (requestCode == 3 && getActivity() != null && !getActivity().isFinishing()) { /* Set passcode */
            // Same handling as code 1 but without the "prev" check, so the host stays open after a
            // set passcode result.
            if (Activity.RESULT_OK == resultCode) {
                if (data.getIntExtra("result", -1) == 0) {
                    getActivity().setResult(Activity.RESULT_OK);
                    ropcListener.onResponse(true);
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    ropcListener.onResponse(false);
                }
            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                }
            }
        } else if (requestCode == 2 && getActivity() != null && !getActivity().isFinishing()) { /* User updated their email address */
            // After a successful email update, a host opened without "prev" is replaced by a fresh
            // wallet activity so the checks start over; with "prev" set, the onResume that follows
            // reruns them in place.
            if (resultCode == Activity.RESULT_OK) {
                if (getActivity().getIntent().getStringExtra("prev") == null) {
                    startActivity(new Intent(getContext(), CliqqWalletActivity.class));
                    getActivity().finish();
                }
            } else {
                getActivity().finish();
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the listeners and for resolving the blocked-account string, which run later as
        // callbacks.
        this.context = context;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // layout and layout_swipeRefreshLayout are fields from DataFragment, and the next lines
        // use the swipe layout straight after initializeContentView.
        layout = inflater.inflate(
                R.layout.fragment_wallet, container, false);
        initializeContentView();
        try {
            fragmentWalletCard = new FragmentWalletCard();
            // The card gets the swipe layout and becomes its refresh listener, so a pull calls the
            // card's onRefresh; doneLoading here stops the spinner when a wallet call fails.
            fragmentWalletCard.setswipeRefreshLayout(layout_swipeRefreshLayout);
            addFragment(fragmentWalletCard, R.id.fragment_wallet_card);
            Bundle args = getArguments();
            if (args != null) {
                isForeceUpdate = args.getBoolean("isForceUpdate", false);
            }
            layout_swipeRefreshLayout.setOnRefreshListener(fragmentWalletCard);

            /*
             * Initialize the onTouchListeners and onClickListeners for the buttons.
             * */
            layout.findViewById(R.id.btn_payinstore).setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && getContext() != null) {
                    ((ImageView) v).setColorFilter(
                            ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray),
                            PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(null);
                }
                return false;
            });
            layout.findViewById(R.id.btn_payinstore).setOnClickListener(view -> {
                // Opens the PIN screen with the action name, today's date formatted for display,
                // and "SpendMoney" as origin; it starts through the context rather than for a
                // result, so nothing comes back to onActivityResult.
                Intent intent = new Intent(getContext(), WalletPinActivity.class);
                intent.putExtra("toDo", "Spend e-Money");
                intent.putExtra("date", DateUtils.displayGeneralDate(new Date()));
                intent.putExtra("from", "SpendMoney");
                if (getContext() != null) {
                    getContext().startActivity(intent);
                }
            });

            layout.findViewById(R.id.btn_loadwallet).setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && getContext() != null) {
                    ((ImageView) v).setColorFilter(
                            ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray),
                            PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(null);
                }
                return false;
            });
            layout.findViewById(R.id.btn_loadwallet).setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), AddMoneyActivity.class);
                startActivity(intent);
            });

            layout.findViewById(R.id.btn_send).setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && getContext() != null) {
                    ((ImageView) v).setColorFilter(
                            ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray),
                            PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(null);
                }
                return false;
            });
            layout.findViewById(R.id.btn_send).setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), SendMoneyActivity.class);
                startActivity(intent);
            });

            layout.findViewById(R.id.btn_request).setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && getContext() != null) {
                    ((ImageView) v).setColorFilter(
                            ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray),
                            PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(null);
                }
                return false;
            });
            layout.findViewById(R.id.btn_request).setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), RequestMoneyActivity.class);
                startActivity(intent);
            });

            layout.findViewById(R.id.btn_view_transactions).setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && getContext() != null) {
                    ((ImageView) v).setColorFilter(
                            ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray),
                            PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(null);
                }
                return false;
            });
            layout.findViewById(R.id.btn_view_transactions).setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), ViewTransactionsActivity.class);
                // Tells the transactions screen "peso" as its selected value.
                intent.putExtra("selected", "peso");
                startActivity(intent);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("Unsubscribe successful");
    }


    @Override
    public void onResume() {
        // Runs on every resume, so coming back from any screen this one opened reruns the whole
        // check chain and refreshes the card.
        super.onResume();
        try {
            init();
            fragmentWalletCard.onRefresh();
            // A stored token only hides the update card here; showing it is left to setPinDialog.
            if (WalletCredentialsII.hasRopcToken(getHelper())) {
                layout.findViewById(R.id.card_update).setVisibility(View.GONE);
            }

            if (getActivity() instanceof MainActivity) {
                ActionBar ab = ((MainActivity) getActivity()).getSupportActionBar();
                if (ab != null) {
                    ab.setTitle(getActivity().getResources().getString(R.string.title_activity_wallet));
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

    }

    /**
     * Returns false only when an account exists, its email is null or empty and an activity is
     * attached; a null account counts as allowed. "No" closes the host, and "Yes" opens the
     * profile editor with request code 2.
     */
    private boolean checkEmailForWalletAccess() {
        final Account mAccount = com.soldevex.loyalty.Models.facade.AccountManager.getInstance(getHelper());
        if (mAccount != null) {
            if (mAccount.getEmail() == null || mAccount.getEmail().isEmpty()) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle("Update Email Address");
                    builder.setMessage("Accessing CliQQ Wallet requires your email address. Do you want to update your email address now?");
                    builder.setNegativeButton("No", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        getActivity().finish();
                    });
                    builder.setPositiveButton("Yes", (dialogInterface, i) -> {
                        Intent intent = new Intent(getActivity(), WalletEditProfileActivity.class);
                        startActivityForResult(intent, 2);
                    });
                    builder.show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses arguments passed by the caller: it stops the chain only when the title is exactly
     * "eWallet account" and a message is present. Because arguments persist, the dialog comes back
     * on every resume until the fragment is recreated without them.
     */
    private boolean checkEmailIsNotBlocked() {
        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString("title");
            String message = args.getString("message");
            boolean isBlocked = args.getBoolean("isBlocked");
            if (getActivity() != null && title != null && title.equals("eWallet account") && message != null) {
                // A message containing the temporarily blocked phrase is replaced by the string
                // resource; any other message is shown as given.
                if (message.contains("Your eWallet account has been temporarily blocked.")) {
                    setAlertDialog(title, context.getString(R.string.error_wallet_account_blocked), isBlocked);
                } else {
                    setAlertDialog(title, message, isBlocked);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog cannot be dismissed without its button, so the user must press OK; with isBlocked
     * the host closes, otherwise the chain goes on to the email check in walletInit.
     */
    private void setAlertDialog(String title, String message, boolean isBlocked) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton("OK", (dialogInterface, i) -> {
                dialogInterface.cancel();
                if (isBlocked) getActivity().finish();
                else walletInit();
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows the inline card with the message and matches the message against the three constants
     * to set the button text and action. With GET_WALLET_TIME_ERROR the card stays visible with
     * "REFRESH", and every other message hides it again.
     */
    private void setPinDialog(String message) {
        layout.findViewById(R.id.card_update).setVisibility(View.VISIBLE);
        TextView tvLabel = layout.findViewById(R.id.tv_updateLabel);
        TextView tvBody = layout.findViewById(R.id.tv_updateBody);
        tvLabel.setText("REFRESH WALLET");
        tvBody.setText(message);

        Button btnUpdate = layout.findViewById(R.id.btn_update);
        if (message.equals(GET_WALLET_TIME_ERROR)) {
            btnUpdate.setText("REFRESH");
            layout.findViewById(R.id.card_update).setVisibility(View.VISIBLE);
        } else {
            btnUpdate.setText("CONTINUE");
            layout.findViewById(R.id.card_update).setVisibility(View.GONE);
        }
        btnUpdate.setOnClickListener(view -> {
            try {
                Intent intent = new Intent(getActivity(), WalletPinActivity.class);
                // The switch compares with equals, so a message matching none of the constants
                // leaves the button doing nothing.
                switch (message) {
                    case MESSAGE_SET_PASSCODE:
                        intent.putExtra("toDo", "set passcode");
                        startActivityForResult(intent, 1);
                        break;
                    case MESSAGE_SETUP_PASSCODE:
                        intent.putExtra("toDo", "register passcode");
                        startActivityForResult(intent, 1);
                        break;
                    case GET_WALLET_TIME_ERROR:
                        // Shows the shared progress dialog and asks for a new credential token;
                        // refreshRopcListener or inquirePinListener dismiss it when an answer
                        // arrives.
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(getActivity());
                        }

                        progressDialog.setMessage("Connecting to your CLiQQ Wallet account... Please wait.");
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.show();
                            // The state is checked again because the click can arrive after the
                            // fragment has been detached or the host is closing.
                            if (isAdded() && getHelper() != null && getActivity() != null && !getActivity().isFinishing())
                                WalletCredentialsII.getCredentialToken(getHelper(), inquirePinListener, refreshRopcListener, context);
                        }
                        break;
                }
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        });

        // The setup message also gets a modal dialog that cannot be cancelled, which offers
        // "Cancel" to close the host or "Continue" to open passcode registration with request code
        // 1.
        if (message.equals(MESSAGE_SETUP_PASSCODE)) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            try {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle("REFRESH WALLET");
                    builder.setMessage(message);
                    builder.setCancelable(false);

                    builder.setNeutralButton("Cancel", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        getActivity().finish();
                    });
                    builder.setPositiveButton("Continue", (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        Intent intent = new Intent(getActivity(), WalletPinActivity.class);
                        intent.putExtra("toDo", "register passcode");
                        startActivityForResult(intent, 1);
                    });

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // Stored so the next call can dismiss it before showing another.
                        alertDialog = builder.show();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order of the checks: blocked account, then email, then the credential flow; each step may
     * stop and show a dialog instead of going on.
     */
    private void init() {
        if (checkEmailIsNotBlocked()) {
            walletInit();
        }
    }

    private void walletInit() {
        if (checkEmailForWalletAccess()) {
            // Hands the three listeners below to WalletCredentialsII, which answers through one of
            // them.
            WalletCredentialsII.doWalletActivity(getHelper(), ropcListener, inquirePinListener, refreshRopcListener, getContext());
        }
    }

    /**
     * Counts as success only when the response equals the String "true", which then goes on
     * through ropcListener. Any other response stops the loading state, and further handling
     * happens only for a CliqqVolleyError while the fragment is attached.
     */
    private final Response.Listener<Object> refreshRopcListener = new Response.Listener<Object>() {
        @Override
        public void onResponse(Object response) {
            dismissDialog();
            if (response.equals("true")) {
                ropcListener.onResponse(true);
            } else {
                doneLoading();

                if (response instanceof CliqqVolleyError) {
                    CliqqVolleyError error = (CliqqVolleyError) response;
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        // A 401 sends the user to login through the host, which is cast to
                        // CliqqActivity.
                        if (error.getResponseStatus() == 401) {
                            CliqqActivity context = ((CliqqActivity) getActivity());
                            if (getActivity() != null) {
                                context.escortUserToLogin(new BadAccessTokenException(getActivity()));
                            }
                        } else {

                            // The status and message go to standard output and to the Crashlytics
                            // log, not to the user.
                            System.out.println(error.getResponseStatus() + " : " + error.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
                            crashlytics.log(error.getResponseStatus() + " : " + error.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
                            // display this when the wallet has a passcode already
                            if (WalletCredentialsII.getWalletPin(getHelper()) != null) {
                                setPinDialog(GET_WALLET_TIME_ERROR);
                            } else {
                                Dialog dialog = DialogUtils.createInfoDialog(getActivity(), "Login Error", "No internet connection or the server is down.");
                                if (dialog != null) {
                                    dialog.setOnDismissListener(dialogInterface -> {
                                        if (!getActivity().isFinishing()) {
                                            getActivity().finish();
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Ignores its Boolean, so success and cancel from onActivityResult lead to the same calls:
     * getTotpKey, then getServerTime, both reporting failures to errorListener.
     */
    private final Response.Listener<Boolean> ropcListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean aBoolean) {
            dismissDialog();

            WalletCredentialsII.getTotpKey(
                    getHelper(),
                    errorListener,
                    getContext());
            WalletCredentialsII.getServerTime(getContext(), errorListener);
        }
    };

    /**
     * Handles three cases. result and hasPin opens "set passcode" for code 3. result alone closes
     * the host and then opens "reset passcode" without waiting for a result. A false result opens
     * "register passcode" for code 1. A null response or null field does nothing beyond dismissing
     * the progress dialog.
     */
    private final Response.Listener<HasPinResponse> inquirePinListener = new Response.Listener<HasPinResponse>() {
        @Override
        public void onResponse(HasPinResponse response) {
            dismissDialog();
            if (isAdded()
                    && getActivity() != null
                    && !getActivity().isFinishing()
                    && context != null) {
                Intent intent = new Intent(context, WalletPinActivity.class);
                if (response != null && response.result != null && response.hasPin != null) {
                    if (response.result && response.hasPin) { /* Inquire pin is successful */

                        intent.putExtra("toDo", "set passcode");
                        startActivityForResult(intent, 3);
                    } else if (response.result) { /* Should do reset passcode here*/
                        intent.putExtra("toDo", "reset passcode");
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        startActivity(intent);
                    } else { /* Should do register passcode here*/
                        intent.putExtra("toDo", "register passcode");
                        startActivityForResult(intent, 1);
                    }
                }
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Always stops the loading state first, whatever the error.
            doneLoading();

            if (volleyError instanceof CliqqVolleyError) {
                CliqqVolleyError e = (CliqqVolleyError) volleyError;
                // A 401 sends the user to login, but only when the host is a CliqqActivity.
                if (e.getResponseStatus() == 401) {
                    if (getActivity() instanceof CliqqActivity) {
                        ((CliqqActivity) getActivity()).escortUserToLogin(new BadAccessTokenException(getActivity()));
                    }
                } else if (isForeceUpdate) {
                    // The expiry check uses the server's exact message text, ignoring case.
                    if ("the access token expired".equalsIgnoreCase(e.getDialogMessage())) {
                        // Retries by fetching a new credential token behind the progress dialog,
                        // the same as the "REFRESH" button in setPinDialog. Other errors show
                        // nothing to the user.
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(getActivity());
                        }

                        progressDialog.setMessage("Connecting to your CLiQQ Wallet account... Please wait.");
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.show();
                            if (isAdded() && getHelper() != null && getActivity() != null && !getActivity().isFinishing()) {
                                WalletCredentialsII.getCredentialToken(getHelper(), inquirePinListener, refreshRopcListener, context);
                            }
                        }
                    }
                }
            } else {
                // Errors other than CliqqVolleyError are only printed.
                volleyError.printStackTrace();
            }
        }
    };

    private void dismissDialog() {
        // Safe to call when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * When hosted in MainActivity, marks "wallet" as refreshed on the home tab fragment; any
     * exception there is printed and the spinner is still stopped.
     */
    private void doneLoading() {
        try {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).getFragment(FragmentTabHome.class).setRefreshed("wallet");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (layout_swipeRefreshLayout != null) {
            layout_swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStop() {
        // Cancels pending payment requests, and biller and category requests on the queue reached
        // by cancelNoSSLPinningQueue, so their callbacks do not arrive after the screen stops.
        super.onStop();
        CliqqAPI.cancel(SendPaymentTransactionRequest.class, getContext());
        CliqqAPI.cancelNoSSLPinningQueue(GetBillersRequest.class, getContext());
        CliqqAPI.cancelNoSSLPinningQueue(GetBillersCategoryListRequest.class, getContext());
    }
}
