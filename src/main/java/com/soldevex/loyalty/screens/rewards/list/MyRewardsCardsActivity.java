/*
 * Shows the user's reward cards, read from the local database, as numbered rows, followed by one
 * numbered input row where a new card number is typed. Tapping the add button sends an add-card
 * request. On success the account details are fetched again, and once that finishes the rows are
 * rebuilt and a success dialog is shown. Pull-to-refresh and each resume also fetch the account
 * details and then rebuild the rows. updateLayout creates a new input field on every rebuild and
 * stores it in et_cardNo, so every read of the typed number goes through the latest field. addCard
 * sets progressDialog, and the response listener or onDestroy dismisses it.
 */
package com.soldevex.loyalty.screens.rewards.list;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.EmptyArgumentException;
import com.soldevex.loyalty.Exceptions.InvalidCardNumberException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.RefreshAccountListener;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.cards.AddCardRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class MyRewardsCardsActivity extends DataActivity implements
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Null until the first add attempt passes the empty-input check. Each attempt replaces it with
     * a new dialog, which the add-card listener dismisses in both its callbacks and onDestroy
     * dismisses as well.
     */
    private ProgressDialog progressDialog;
    /**
     * Always the input field from the most recent updateLayout call. A rebuild swaps in a new,
     * empty field, so code must read the field at the moment it needs the number rather than keep
     * an older reference.
     */
    private EditText et_cardNo;
    public ClevertapErrorHandlerService ces;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call, including those inside
        // initializeAppBar and updateLayout.
        setContentView(R.layout.activity_my_rewards_cards);
        initializeAppBar(this);

        // Assigned before updateLayout and before onResume's refresh, which both rely on it. The
        // field itself is declared further down, next to onRefresh.
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);

        //pull to refresh
        layout_swipeRefreshLayout.setOnRefreshListener(this);

        // Builds the rows and creates et_cardNo. It must run before the button can be clicked,
        // because the click handler reads et_cardNo.
        updateLayout();

        ImageButton btn_add = (ImageButton) findViewById(R.id.btn_update);
        // The lambda reads et_cardNo when the click happens, not when the listener is created, so
        // it always gets the field from the latest rebuild.
        btn_add.setOnClickListener(v -> addCard(et_cardNo));
    }

    /**
     * One object acts as both the success and the error listener for the add-card request, because
     * addCard passes it twice.
     */
    private final ResponseListenerAdapter<MessageResponse> addCardListener = new ResponseListenerAdapter<MessageResponse>()
    {
        @Override
        public void onReceiveErrorResponse(VolleyError error)
        {
            try
            {
                // Dismissed before the error is classified, so the spinner also closes when one of
                // the branches below throws.
                progressDialog.dismiss();
                Context context = MyRewardsCardsActivity.this;
                // Only used by the generic dialog for errors that are not CliqqVolleyError.
                String dialogMessage = context.getString(R.string.error_add_card_failed_title);

                // Each branch below records an add-card error event with the card number as typed
                // and a reason tag chosen from the message. For example, "timeout for connection
                // exceeded" (matched ignoring case) gives the tag connection_timeout. Branches
                // that do not throw fall through to the shared dialog at the end.
                if (error instanceof CliqqVolleyError)
                {
                    CliqqVolleyError volleyError = (CliqqVolleyError) error;

                    // Calling equalsIgnoreCase on the literal means a null message simply fails
                    // the match, while the contains checks further down test for null first.
                    if("Timeout for connection exceeded".equalsIgnoreCase(volleyError.getDialogMessage()))
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler("App_Loyalty_AddCard_E",
                                volleyError.getDialogMessage(),
                                "connection_timeout",
                                et_cardNo.getText().toString(),null,null,null,null,null, null, null,
                                MyRewardsCardsActivity.this.getApplicationContext());
                    }
                    else if("Sorry an error occured. Please try again.".equalsIgnoreCase(volleyError.getDialogMessage()))
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler("App_Loyalty_AddCard_E",
                                volleyError.getDialogMessage(),
                                "down_server",
                                et_cardNo.getText().toString(),null,null,null,null,null, null, null,
                                MyRewardsCardsActivity.this.getApplicationContext());
                    }
                    else if("CARD IS ALREADY ACTIVATED BY ANOTHER USER".equalsIgnoreCase(volleyError.getDialogMessage()))
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler("App_Loyalty_AddCard_E",
                                volleyError.getDialogMessage(),
                                null,
                                et_cardNo.getText().toString(),null,null,null,null,null, null, null,
                                MyRewardsCardsActivity.this.getApplicationContext());
                    }
                    else if(volleyError.getDialogMessage() != null && volleyError.getDialogMessage().contains("The network request failed. This might be caused by a down server, an unavailable endpoint, or no internet connection."))
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler("App_Loyalty_AddCard_E",
                                volleyError.getDialogMessage(),
                                "internet_connection",
                                et_cardNo.getText().toString(),null,null,null,null,null, null, null,
                                MyRewardsCardsActivity.this.getApplicationContext());

                    } else if(volleyError.getDialogMessage() != null && volleyError.getDialogMessage().contains("INVALID_ACCOUNT"))
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                "App_Loyalty_AddCard_E",
                                volleyError.getDialogMessage(),
                                null,
                                et_cardNo.getText().toString(),null,null,null,null,null, null, null,
                                MyRewardsCardsActivity.this.getApplicationContext()
                        );
                        // Throwing skips the shared dialog below. The catch at the end of this
                        // method shows the exception's own dialog instead.
                        throw new InvalidCardNumberException(MyRewardsCardsActivity.this);
                    }
                    else if((volleyError.getDialogMessage() != null && (volleyError.getDialogMessage().contains("BLOCKED")
                            || volleyError.getDialogMessage().contains("authentication"))) || 401 == volleyError.getResponseStatus())
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                "App_Loyalty_AddCard_E",
                                volleyError.getDialogMessage(),
                                null,
                                et_cardNo.getText().toString(),null,null,null,null,null, null, null,
                                MyRewardsCardsActivity.this.getApplicationContext()
                        );
                        throw new BlockedAccountException(MyRewardsCardsActivity.this);
                    }else if("MAX ACCOUNT EXCEEDED".equalsIgnoreCase(volleyError.getDialogMessage())){
                        ClevertapErrorHandlerService.clevertapEventErrorHandler("App_Loyalty_AddCard_E",
                                volleyError.getDialogMessage(),
                                null,
                                et_cardNo.getText().toString(),null,null,null,null,null, null, null,
                                MyRewardsCardsActivity.this.getApplicationContext());
                    }else
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                "App_Loyalty_AddCard_E",
                                volleyError.getDialogMessage(),
                                null,
                                et_cardNo.getText().toString(),null,null,null,null,null, null, null,
                                MyRewardsCardsActivity.this.getApplicationContext()
                        );
                    }
                    // Reached by every non-throwing branch, so the server's error is shown after
                    // the event is recorded.
                    DialogUtils.displayDialog(MyRewardsCardsActivity.this, (CliqqVolleyError) error);
                }
                else
                {
                    // createErrorDialog can return null, which is why the result is checked before
                    // show.
                    Dialog dialog = DialogUtils.createErrorDialog(context, dialogMessage, error);

                    if (dialog != null)
                    {
                        dialog.show();
                    }
                }
            }
            catch (CliqqException exception)
            {
                // Catches the invalid-card and blocked-account exceptions thrown above.
                DialogUtils.displayDialog(MyRewardsCardsActivity.this, exception);
            }
        }

        @Override
        public void onReceiveResponse(MessageResponse response)
        {
            Context context = MyRewardsCardsActivity.this;

            try
            {
                // The dismiss runs before validation, so if the response is rejected the progress
                // dialog is already closed and only the exception dialog is shown.
                progressDialog.dismiss();
                // A rejected response leads to the catch below, which shows the exception dialog,
                // and the account refresh is skipped.
                NoNetworkResponseException.validate(context, "Add Card", response);
                // onDataReceived runs only when handle returns true.
                if (response.handle(context))
                {
                    onDataReceived(response);
                }
            }
            catch (CliqqException exception)
            {
                DialogUtils.displayDialog(context, exception);
            }
        }
    };

    /**
     * The view is only the anchor for the Snackbar in the generic catch. The caller passes the
     * current input field.
     */
    private void addCard(View view)
    {
        // Trimming means input made only of spaces counts as empty and raises
        // EmptyArgumentException.
        String cardNo = et_cardNo.getText().toString().trim();
        KeyboardUtils.hideKeyboard(this);

        // The tracking event is recorded on every tap, before the empty check, so it can carry an
        // empty card number.
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("card_number", cardNo);
        NetcoreUtils netcoreUtils = new NetcoreUtils();
        netcoreUtils.trackEvent("Loyalty_AddCard", eventProperties);

        try
        {
            if ("".equals(cardNo))
            {
                throw new EmptyArgumentException(this, "card number");
            }

            // The account comes from the local database and is sent with the request, together
            // with the trimmed card number.
            Account account = AccountManager.getInstance(getHelper());

            //build your dialog
            progressDialog = ProgressDialog.show(
                    this,
                    "Adding Card",
                    "Please wait while we try to attach the Every Day! Rewards card to your account.",
                    true);

            // Cannot be cancelled, so it stays up until addCardListener or onDestroy dismisses it.
            progressDialog.setCancelable(false);
            //execute!
            CliqqAPI.getInstance(getApplicationContext()).addCard(account, cardNo, addCardListener, addCardListener);
        }
        catch (CliqqException exception)
        {
            // Domain errors such as an empty card number are shown as a dialog, and no request is
            // sent.
            DialogUtils.displayDialog(this, exception);
        }
        catch (Exception e)
        {
            Snackbar.make(view, e.getMessage(), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Records a successful add with the card number and its 1-based position as a string, using
     * the same event name addCard uses for attempts.
     */
    private void clevertapEventHandler(String card_number, String order_of_card)
    {
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("card_number", card_number);
        eventProperties.put("order_of_card_in_collection", order_of_card);
        NetcoreUtils netcoreUtils = new NetcoreUtils();
        netcoreUtils.trackEvent("Loyalty_AddCard", eventProperties);
    }

    /**
     * The raw List cast lets the stored rewards cards be used as IDisplayableContent without
     * copying. Only getTitle is read from each element.
     */
    @SuppressWarnings("unchecked")
    private List<IDisplayableContent> getCardsData()
    {
        try
        {
            DatabaseHelper databaseHelper = getHelper();
            return (List<IDisplayableContent>) (List) Rewards.getRewardsCards(databaseHelper);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On any failure an empty list is returned, so the screen shows just the input row,
            // numbered 1, and callers that use the size count zero cards.
            return new ArrayList<>();
        }
    }

    private void onDataReceived(MessageResponse response)
    {
        // Status 0 and 200 both count as success. Any other status shows the server message in an
        // error dialog, and no account refresh is made.
        if (response.status == 0 || response.status == 200)
        {
            System.out.println("ADD CARD--------------------------" + response);
            // The count is taken from the stored cards before the account refresh. For example,
            // with 2 stored cards, curNum is "3", the position the new card should take.
            int count = getCardsData().size();
            String curNum = count + 1 + "";

            // done runs once the account-details refresh reports completion. error ignores the
            // failure, so the user sees no success dialog.
            Done addListener = new Done()
            {
                @Override
                public void done()
                {
                    // et_cardNo still holds the user's input here because updateLayout has not run
                    // yet. After the rebuild below, et_cardNo is a new empty field.
                    String message = "Card " + et_cardNo.getText() + " is successfully added to your account.";
                    clevertapEventHandler(et_cardNo.getText().toString(), curNum);
                    try
                    {
                        // The rebuild shows the new card row and a fresh, empty input row before
                        // the success dialog appears.
                        updateLayout();
                        Dialog dialog = DialogUtils.createInfoDialog(MyRewardsCardsActivity.this, "Success", message);

                        if (dialog != null)
                        {
                            dialog.show();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(int message)
                {

                }
            };

            try
            {
                DatabaseHelper databaseHelper = getHelper();
                // Used as both the success and error listener of the account request, so both
                // outcomes go to the Done callback above.
                RefreshAccountListener listener = new RefreshAccountListener(databaseHelper, addListener);

                CliqqAPI api = CliqqAPI.getInstance(getApplicationContext());

                api.getAccountDetails(listener, listener);
            }
            catch (Exception e)
            {
                // If the account request cannot be started, the add has already succeeded, but the
                // list is not rebuilt and no success dialog is shown.
                e.printStackTrace();
            }
        }
        else
        {
            DialogUtils.displayDialog(this, "Error", response.message);
        }
    }

    @SuppressLint("ResourceType")
    private void updateLayout()
    {
        // The container is emptied and rebuilt from the database on each call, so rows never pile
        // up across refreshes.
        List<IDisplayableContent> cards = getCardsData();
        LinearLayout ll = findViewById(R.id.layout_reward_cards);
        ll.removeAllViews();

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float density = displayMetrics.density;
        // Sizes are given in dp and converted to pixels by density. For example, at density 2.0,
        // margin is 30 px, top padding 20 px and bottom padding 32 px.
        int margin = (int)(15 * density);

        ViewGroup.MarginLayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(margin, 0, margin, 0);

        // Each stored card becomes one horizontal row: a bold 1-based index followed by the card
        // title on a single line that auto-fits its text.
        for(int index = 0; index < cards.size(); index++)
        {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayoutCompat.LayoutParams orderParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            orderParams.gravity = Gravity.CENTER_HORIZONTAL;

            int topPadding = (int)(10 * density);
            int bottomPadding = (int)(16 * density);
            orderParams.setMargins(margin, topPadding, margin, bottomPadding);

            TextView orderView = new TextView(this);
            // Numbering starts at 1, so the third card, at index 2, shows "3".
            orderView.setText((index+1)+"");
            orderView.setTypeface(Typeface.DEFAULT_BOLD);
            orderView.setTextColor(Color.BLACK);
            orderView.setTextSize(24);
            orderView.setGravity(Gravity.BOTTOM);

            ViewGroup.MarginLayoutParams cardParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.setMargins(margin, topPadding, margin, bottomPadding);
            AutofitTextView cardView = new AutofitTextView(this);
            cardView.setText(cards.get(index).getTitle());
            cardView.setTextColor(Color.BLACK);
            cardView.setBackgroundResource(R.drawable.orange_underline);

            int innerPadding = (int)(8 * density);
            cardView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            cardView.setSingleLine(true);
            cardView.setTextSize(18);
            cardView.setMaxLines(1);
            cardView.setGravity(Gravity.CENTER_HORIZONTAL);

            linearLayout.addView(orderView, orderParams);
            linearLayout.addView(cardView, cardParams);
            ll.addView(linearLayout, rowParams);
        }

        // The last row is always the input row, even with no stored cards.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayoutCompat.LayoutParams orderParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        orderParams.gravity = Gravity.CENTER_HORIZONTAL;

        int topPadding = (int)(10 * density);
        int bottomPadding = (int)(16 * density);
        orderParams.setMargins(margin, topPadding, margin, bottomPadding);

        TextView orderView = new TextView(this);
        // Numbered one past the stored cards. With no cards it shows "1", which matches the curNum
        // that onDataReceived computes from the same count.
        int count = cards.size() + 1;
        orderView.setText(count+"");
        orderView.setTypeface(Typeface.DEFAULT_BOLD);
        orderView.setTextColor(Color.BLACK);
        orderView.setTextSize(24);
        orderView.setGravity(Gravity.BOTTOM);

        ViewGroup.MarginLayoutParams cardParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(margin, topPadding, margin, bottomPadding);
        EditText cardView = new EditText(this);
        // Replaces the previous input field. Any text it held is lost unless the caller copies it
        // over, as onRefresh does.
        et_cardNo = cardView;

        cardView.setTextColor(Color.BLACK);
        cardView.setBackgroundResource(R.drawable.orange_underline);

        int innerPadding = (int)(8 * density);
        cardView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        cardView.setSingleLine(true);
        cardView.setTextSize(16);
        cardView.setGravity(Gravity.CENTER_HORIZONTAL);
        cardView.setHint("ADD CARD");

        InputFilter[] FilterArray = new InputFilter[1];
        // Input is capped at 13 characters.
        FilterArray[0] = new InputFilter.LengthFilter(13);
        cardView.setFilters(FilterArray);
        // The numeric input type and the digits-only key listener together limit typed characters
        // to 0 to 9.
        cardView.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        linearLayout.addView(orderView, orderParams);
        linearLayout.addView(cardView, cardParams);
        ll.addView(linearLayout, rowParams);
    }

    /**
     * Shown by onResume and hidden by every completion, error and exception path of onRefresh. The
     * null checks cover any call made before onCreate assigns it.
     */
    private ProgressBar progressBar;

    @Override
    public void onRefresh()
    {
        try
        {
            Done listener = new Done()
            {
                @Override
                public void done()
                {
                    // The indicators are only touched while the activity is not finishing. The
                    // rebuild below runs in either case.
                    if(!MyRewardsCardsActivity.this.isFinishing())
                    {
                        layout_swipeRefreshLayout.setRefreshing(false);
                        if(progressBar!=null && !MyRewardsCardsActivity.this.isFinishing())
                        {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                    // This rebuilds the rows from the refreshed cards, keeping any typed card
                    // number in the new input field.
                    CharSequence typed = et_cardNo.getText();
                    updateLayout();
                    et_cardNo.setText(typed);
                }

                @Override
                public void error(int message)
                {
                    if(!MyRewardsCardsActivity.this.isFinishing())
                    {
                        layout_swipeRefreshLayout.setRefreshing(false);

                        if(progressBar!=null && !MyRewardsCardsActivity.this.isFinishing())
                        {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            };

            DatabaseHelper databaseHelper = getHelper();
            RefreshAccountListener refreshAccountListener = new RefreshAccountListener(databaseHelper, listener);
            // Request errors go to this separate listener rather than to refreshAccountListener,
            // so they only stop the indicators and never reach the Done callback.
            CliqqAPI.getInstance(getApplicationContext()).getAccountDetails(refreshAccountListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    if(!MyRewardsCardsActivity.this.isFinishing())
                    {
                        layout_swipeRefreshLayout.setRefreshing(false);

                        if(progressBar!=null && !MyRewardsCardsActivity.this.isFinishing())
                        {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if(!MyRewardsCardsActivity.this.isFinishing())
            {
                layout_swipeRefreshLayout.setRefreshing(false);

                if(progressBar!=null && !MyRewardsCardsActivity.this.isFinishing())
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // The bar becomes visible before the refresh starts, and one of onRefresh's callbacks
            // hides it again.
            if(progressBar!=null && !isFinishing())
            {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Because onResume also follows onCreate, this refresh runs on the first launch as
            // well as on every return to the screen.
            onRefresh();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Pending account requests are cancelled; onResume starts a new refresh.
        CliqqAPI.cancel(GetAccountRequest.class, getApplicationContext());
    }

    @Override
    public void onDestroy()
    {
        // A pending add-card request runs on while the screen is stopped, so its listener still
        // dismisses the progress dialog and shows the result; both end only with the screen.
        if (progressDialog != null)
        {
            // progressDialog is null if no add was ever attempted, hence the check.
            progressDialog.dismiss();
        }
        // Cancelling the add-card request here means its listener cannot try to use the dialog or
        // show results after the screen is gone. The call to super comes last.
        CliqqAPI.cancel(AddCardRequest.class, getApplicationContext());
        super.onDestroy();
    }

}
