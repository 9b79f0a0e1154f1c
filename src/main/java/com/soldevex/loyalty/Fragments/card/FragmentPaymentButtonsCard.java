/*
 * Builds the home screen's grid of payment buttons and wires each one to its screen, greying out
 * any button whose cached status equals "FALSE". Most buttons open webUrlActivity with a urlPath
 * key. The money-transfer button first runs a wallet credential chain: getCredentialToken reports
 * to inquirePinListener and refreshRopcListener, a successful refresh goes to ropcListener, and
 * ropcListener requests a TOTP key and the server time. Failures from those two requests reach
 * errorListener, which starts getCredentialToken again. refreshRopcListener, ropcListener and
 * errorListener return early when the fragment is detached or its activity is finishing, because
 * responses can arrive after the screen is gone.
 */
package com.soldevex.loyalty.Fragments.card;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.facebook.FacebookSdk;
import com.soldevex.loyalty.Constants.StringConstants;
import com.soldevex.loyalty.Exceptions.BadAccessTokenException;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.screens.misc.webUrlActivity;
import com.soldevex.loyalty.screens.rewards.PointsToPesoActivity;
import com.soldevex.loyalty.screens.transactions.GeneralSelectProviderActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.screens.wallet.CliqqWalletActivity;
import com.soldevex.loyalty.screens.wallet.WalletPinActivity;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.service.FirebaseRemoteConfigurationService;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.LogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.HasPinResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class FragmentPaymentButtonsCard extends FragmentCard {
    public static final String LOAD_EMONEY = "e_money";
    public static final String BUY_LOAD = "buy_load";
    public static final String BUY_PINS = "buy_pins";
    /**
     * Button statuses are compared with equals, which is case-sensitive, so "false" or any value
     * other than exactly "FALSE" leaves a button active.
     */
    private static final String DISABLED = "FALSE";
    /**
     * One shared tracker sends both CG_Redirect events from the shop branch, the inline one and
     * the one from clevertapEventHandler.
     */
    public NetcoreUtils nc = new NetcoreUtils();

    /**
     * Handles the passcode inquiry. A null response, or a null result or hasPin, is ignored
     * without any feedback. Both flags true opens the passcode screen with today's date. Any other
     * pair, for example result true and hasPin false, shows the create-pin dialog.
     */
    private final Response.Listener<HasPinResponse> inquirePinListener = response -> {
        if (response != null && response.result != null && response.hasPin != null) {
            if (response.result && response.hasPin) {
                // The intent is built and started only while the fragment still has a context.
                if  (getContext() != null){
                    Intent intent = new Intent(getContext(), WalletPinActivity.class);
                    intent.putExtra("toDo","access money transfer");
                    intent.putExtra("date", DateUtils.displayGeneralDate(new Date()));
                    getContext().startActivity(intent);
                }
            } else {
                checkUserWalletAccount();
            }
        }
    };

    /**
     * Shows an informational dialog whose Ok button only dismisses it. getActivity() is its
     * context, so it must run while the fragment is attached.
     */
    private void checkUserWalletAccount() {
        // No Account.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Create Wallet Pin");
        alertDialog.setMessage("Please activate CLiQQ wallet by selecting 'Open CLiQQ Wallet' in the home page");
        alertDialog.setPositiveButton("Ok", (di, i) -> {
        });
        alertDialog.show();
    }

    /**
     * Receives either the string "true" after a successful token refresh, which is forwarded to
     * ropcListener, or a CliqqVolleyError; any other object is ignored. A 401 sends the user to
     * login. Other statuses are logged, and the wallet activity chain is restarted with the same
     * three listeners.
     */
    private final Response.Listener<Object> refreshRopcListener = new Response.Listener<Object>() {
        @Override
        public void onResponse(Object response) {
            if (response.equals("true")) {
                ropcListener.onResponse(true);
            } else if (response instanceof CliqqVolleyError) {
                CliqqVolleyError cliqqError = (CliqqVolleyError) response;
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // A 401 means the access token was rejected. The cast requires the host activity
                // to be a CliqqActivity.
                if (cliqqError.getResponseStatus() == 401) {
                    ((CliqqActivity) getActivity()).escortUserToLogin(new BadAccessTokenException(getActivity()));
                } else {
                    // The same status, message and "Please try again." text goes both to standard
                    // output and to the crash log.
                    System.out.println(cliqqError.getResponseStatus() + " : " + cliqqError.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
                    crashlytics.log(cliqqError.getResponseStatus() + " : " + cliqqError.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");

                    // The restart needs a database helper and a context; when either is missing,
                    // the error ends here.
                    if(getHelper() != null && getContext() != null){
                        WalletCredentialsII.doWalletActivity(getHelper(), ropcListener, inquirePinListener, refreshRopcListener, getContext());
                    }
                }
            }
        }
    };

    /**
     * Called with true after a successful refresh, and the value itself is not checked. While the
     * fragment is attached, it requests the TOTP key and the server time, and both requests report
     * failures to errorListener.
     */
    private final Response.Listener<Boolean> ropcListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean result) {
            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            WalletCredentialsII.getTotpKey(getHelper(), errorListener, getContext());
            WalletCredentialsII.getServerTime(getContext(), errorListener);
        }
    };

    /**
     * Failures from the TOTP key and server time requests land here. A non-Cliqq error is only
     * printed. A 401 sends the user to login, but only when the host is a CliqqActivity. Any other
     * status restarts from getCredentialToken, so the passcode inquiry can still follow.
     */
    private final Response.ErrorListener errorListener = error -> {
        if (error instanceof CliqqVolleyError) {
            CliqqVolleyError cliqqError = (CliqqVolleyError) error;
            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (cliqqError.getResponseStatus() == 401) {
                if (getActivity() instanceof CliqqActivity){
                    ((CliqqActivity) getActivity()).escortUserToLogin(new BadAccessTokenException(getActivity()));
                }
            } else {
                try {
                    if ((getActivity() == null || getActivity().isFinishing())) {
                        return;
                    }

                    // getHelper returns null for a host that is not a CliqqActivity, or when the
                    // host's helper throws; in those cases the chain stops quietly.
                    DatabaseHelper databaseHelper = getHelper();
                    if(!isAdded() || databaseHelper == null){
                        return;
                    }

                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    WalletCredentialsII.getCredentialToken(databaseHelper, inquirePinListener, refreshRopcListener, getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            error.printStackTrace();
        }
    };

    @Override
    public DatabaseHelper getHelper() {
        FragmentActivity activity = getActivity();
        if (activity instanceof CliqqActivity) {
            CliqqActivity cliqqActivity = (CliqqActivity) activity;
            try {
                return cliqqActivity.getHelper();
            } catch (Exception e) {
                crashlytics.recordException(e);
                e.printStackTrace();
            }
            return null;
        }

        return null;
    }

    @Override
    public int getLayoutID() {
        return R.layout.card_paymentbuttons_revamped;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in the inherited layout field, and every findViewById below
        // searches it.
        layout = inflater.inflate(getLayoutID(), container, false);

        //SERVICE WHITELISTING
        String cliqqshopBtn = CacheManager.getCLiQQshopButtonStatus();
        // cliqqshopBtn governs the quadrant button; each of the other statuses governs the button
        // with the matching name.
        String peraPadalaBtn = CacheManager.getPeraPadalaButtonStatus();
        String payBillsBtn = CacheManager.getPaybillsButtonStatus();
        String buyLoadBtn = CacheManager.getBuyLoadButtonStatus();
        String addEMoneyBtn = CacheManager.getAddEMoneyButtonStatus();
        String redeemRewardsBtn = CacheManager.getRedeemRewardsButtonStatus();

        // Press feedback: ACTION_DOWN tints the image ultra light gray with MULTIPLY, and
        // ACTION_UP clears the filter. Returning false lets the touch continue to the click
        // listener. Every enabled button below repeats this pattern.
        layout.findViewById(R.id.btn_peso_plus).setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getContext() != null) {
                    ImageView image = (ImageView) view;
                    image.setColorFilter(ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ImageView image = (ImageView) view;
                image.setColorFilter(null);
            }
            return false;
        });

        // The wallet button has no cached status check, so it is always active.
        layout.findViewById(R.id.btn_peso_plus).setOnClickListener(view -> startActivity(new Intent(getActivity(), CliqqWalletActivity.class)));

        //REDEEM REWARDS BUTTON
        try {
            // A null status or a missing view in this block is caught by the surrounding try and
            // printed; the redeem button then has no listeners.
            if(redeemRewardsBtn.equals(DISABLED)){
                // A disabled button gets a fixed image, stops taking clicks and is greyed by
                // setDisabled. No touch or click listener is attached to it.
                ImageView redeemRewardsButton = layout.findViewById(R.id.btn_redeem_rewards);
                redeemRewardsButton.setImageResource(R.drawable.home_redeem_rewards_button);
                redeemRewardsButton.setEnabled(false);
                setDisabled(redeemRewardsButton);
            }
            else{
                layout.findViewById(R.id.btn_redeem_rewards).setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (getContext() != null) {
                            ImageView image = (ImageView) view;
                            image.setColorFilter(ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        ImageView image = (ImageView) view;
                        image.setColorFilter(null);
                    }
                    return false;
                });

                layout.findViewById(R.id.btn_redeem_rewards).setOnClickListener(view -> {
                    Intent intent = new Intent(getActivity(), webUrlActivity.class);
                    // The web-backed buttons differ only in the urlPath key they pass to
                    // webUrlActivity: REDEEM_REWARDS here, then PAY_BILLS, BUY_LOAD and
                    // ADD_EMONEY.
                    intent.putExtra("urlPath","REDEEM_REWARDS");
                    startActivity(intent);
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        //END OF REDEEM REWARDS BUTTON

        //PERA PADALA BUTTON
        if(peraPadalaBtn.equals(DISABLED)){
            ImageView emoneyButton = layout.findViewById(R.id.btn_pera_padala);
            emoneyButton.setImageResource(getContext() != null ? R.drawable.home_pera_padala : R.drawable.home_pera_padala);
            emoneyButton.setEnabled(false);
            setDisabled(emoneyButton);
        }
        else{
            layout.findViewById(R.id.btn_pera_padala).setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(getContext() != null) {
                        ImageView image = (ImageView) view;
                        image.setColorFilter(ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ImageView image = (ImageView) view;
                    image.setColorFilter(null);
                }
                return false;
            });

            // Money transfer opens after the wallet passcode: inquirePinListener sends a member
            // whose wallet has a passcode to WalletPinActivity ("access money transfer", which then
            // opens webUrlActivity with PERA_PADALA) and asks others to open their wallet first.
            layout.findViewById(R.id.btn_pera_padala).setOnClickListener(view ->
                    WalletCredentialsII.getCredentialToken(getHelper(), inquirePinListener, refreshRopcListener, getActivity()));
        }
        //END OF PERA PADALA BUTTON

        //PAY BILLS BUTTON
        if(payBillsBtn.equals(DISABLED)){
            ImageView payBillsButton = layout.findViewById(R.id.btn_pay_bills);
            payBillsButton.setImageResource(R.drawable.home_paybills_button);
            payBillsButton.setEnabled(false);
            setDisabled(payBillsButton);
        }
        else{
            layout.findViewById(R.id.btn_pay_bills).setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getContext() != null) {
                        ImageView image = (ImageView) view;
                        image.setColorFilter(ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ImageView image = (ImageView) view;
                    image.setColorFilter(null);
                }
                return false;
            });

            layout.findViewById(R.id.btn_pay_bills).setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), webUrlActivity.class);
                intent.putExtra("urlPath","PAY_BILLS");
                startActivity(intent);
            });
        }
        //END OF PAY BILLS BUTTON

        //PAY FOR PINS BUTTON
        ImageView payForPins = layout.findViewById(R.id.quadrantOneButton);

        // The quadrant image follows two static flags, and points-to-peso wins. If
        // isActivePointsToPeso is true, that image shows. Otherwise, if isActiveBrowseShop is
        // true, the shop image shows. Otherwise the buy-pins image shows. The click handler tests
        // the flags in the same order, so the image matches the action.
        if (StringConstants.Values.isActivePointsToPeso) {
            payForPins.setImageResource(R.drawable.btn_points_to_peso_home);
        } else if (StringConstants.Values.isActiveBrowseShop) {
            payForPins.setImageResource(R.drawable.btn_cliqqshop);
        } else {
            payForPins.setImageResource(R.drawable.btn_buypins);
        }

        // A disabled shop status replaces whichever image was chosen above with the groceries
        // image.
        if(cliqqshopBtn.equals(DISABLED)){
            payForPins.setImageResource(R.drawable.btn_groceries);
            payForPins.setEnabled(false);
            setDisabled(payForPins);
        }
        else{
            payForPins.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getContext() != null) {
                        ImageView image = (ImageView) view;
                        image.setColorFilter(ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ImageView image = (ImageView) view;
                    image.setColorFilter(null);
                }
                return false;
            });

            payForPins.setOnClickListener(view -> {
                try {
                    // The activity is read once and checked, because each branch starts its screen
                    // from this reference.
                    FragmentActivity activity = getActivity();

                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    if (StringConstants.Values.isActivePointsToPeso) {
                        Intent intent = new Intent(activity, PointsToPesoActivity.class);
                        activity.startActivity(intent);
                    } else if (!StringConstants.Values.isActiveBrowseShop) {
                        Intent intent = new Intent(activity, GeneralSelectProviderActivity.class);
                        intent.putExtra("toDo", BUY_PINS);
                        activity.startActivity(intent);
                    } else {
                        // The catalogue address comes from fetchWebPath under the
                        // CLIQQ_SHOP_CATALOG key. It is opened with a generic VIEW intent, so any
                        // installed app that handles the URI may show it.
                        String cliqqshopCatalogue = new FirebaseRemoteConfigurationService().fetchWebPath(getActivity(),"CLIQQ_SHOP_CATALOG");

                        HashMap<String, Object> propertiesCG_Redirect = new HashMap<>();
                        propertiesCG_Redirect.put("redirect", "Success");
                        // This event carries redirect=Success; clevertapEventHandler sends a
                        // second CG_Redirect carrying source=Homepage.
                        nc.trackEvent("CG_Redirect", propertiesCG_Redirect);

                        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(cliqqshopCatalogue));


                        // Analytics logging has its own try, so a failure there does not stop the
                        // redirect.
                        try
                        {
                            HashMap<String, Object> params = new HashMap<String, Object>()
                            {{
                                put("OS", "Android");
                            }};

                            Bundle params2 = new Bundle();
                            params2.putString("OS","Android");

                            LogUtils.logFirebaseEvents(getContext(), "CS_AppHome", params2);
                            LogUtils.logFirebaseScreen(getActivity(), "Browse CLiQQ Shop");

                            clevertapEventHandler("Homepage");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // The connectivity probe runs in the background and does not gate the
                        // redirect: the VIEW intent starts right away whatever the probe finds.
                        // ActivityNotFoundException, thrown when no app handles the URI, is
                        // printed and swallowed.
                        try {
                            /* check if browsershop url has internet connection */
                            new checkInternetConnTask().execute();

                            /* start activity */
                            activity.startActivity(viewIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            });
        }
        //END OF PAY FOR PINS BUTTON

        //BUY LOAD BUTTON
        if(buyLoadBtn.equals(DISABLED)){
            ImageView buyLoadButton = layout.findViewById(R.id.btn_buy_load);
            buyLoadButton.setImageResource(R.drawable.home_buy_load_button);
            buyLoadButton.setEnabled(false);
            setDisabled(buyLoadButton);
        }
        else{
            layout.findViewById(R.id.btn_buy_load).setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getContext() != null) {
                        ImageView image = (ImageView) view;
                        image.setColorFilter(ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ImageView image = (ImageView) view;
                    image.setColorFilter(null);
                }
                return false;
            });

            layout.findViewById(R.id.btn_buy_load).setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), webUrlActivity.class);
                intent.putExtra("urlPath","BUY_LOAD");
                startActivity(intent);
            });
        }
        //END OF BUY LOAD BUTTON

        //CREDIT E-MONEY BUTTON
        if(addEMoneyBtn.equals(DISABLED)){
            ImageView emoneyButton = layout.findViewById(R.id.btn_credit_emoney);
            emoneyButton.setImageResource(R.drawable.home_add_emoney_button);
            emoneyButton.setEnabled(false);
            setDisabled(emoneyButton);
        }
        else{
            layout.findViewById(R.id.btn_credit_emoney).setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getContext() != null) {
                        ImageView image = (ImageView) view;
                        image.setColorFilter(ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ImageView image = (ImageView) view;
                    image.setColorFilter(null);
                }
                return false;
            });

            layout.findViewById(R.id.btn_credit_emoney).setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), webUrlActivity.class);
                intent.putExtra("urlPath","ADD_EMONEY");
                startActivity(intent);
            });
        }
        //END OF CREDIT E-MONEY BUTTON

        //VIEW TRANSACTIONS
        layout.findViewById(R.id.btn_view_transactions).setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getContext() != null) {
                    ImageView image = (ImageView) view;
                    image.setColorFilter(ContextCompat.getColor(getContext(), R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ImageView image = (ImageView) view;
                image.setColorFilter(null);
            }
            return false;
        });

        // Like the wallet button, view transactions has no cached status and stays active.
        layout.findViewById(R.id.btn_view_transactions).setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), ViewTransactionsActivity.class));
        });
        //END OF VIEW TRANSACTIONS

        return layout;
    }
    //END OF ONCREATEVIEW

    private void setDisabled(ImageView image) {
        // Saturation 0 maps every pixel to grey, and alpha 0.6 fades it. The filter persists
        // because a disabled button has no touch listener that would clear it.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        image.setAlpha(.6f);
        image.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    @Override
    public String getCacheBalance() {
        // Cache keys this card reports to FragmentCard; FragmentPaymentsCard returns the same two
        // keys.
        return "wallet_balance";
    }

    @Override
    public String getCacheLastUpdatedKey() {
        return "wallet_last_updated";
    }

    /**
     * There is nothing to reload: the buttons are configured once in onCreateView, so a changed
     * cached status shows only after the view is recreated.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Sends a CG_Redirect event tagged with the caller's source; for example, the shop branch
     * passes "Homepage".
     */
    public void clevertapEventHandler(String source) {
        HashMap<String, Object> redirectProperties = new HashMap<>();
        redirectProperties.put("source", source);
        nc.trackEvent("CG_Redirect", redirectProperties);
    }

    /**
     * Probes the shop address once, off the main thread. The class is static and holds no fragment
     * reference, so error reporting uses the application context.
     */
    public static class checkInternetConnTask extends AsyncTask<Void, Void, Void> {
        private checkInternetConnTask() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                URL url = new URL("https://shop.example/?utm_source=mobile-app&utm_medium=android");
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and waits for the status line; being offline
                // surfaces here as an IOException. The code is only printed.
                int responseCode = huc.getResponseCode();
                System.out.println("INTERNET STATUS: " + responseCode);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // A failed probe is reported as an App_PWARedirect_E_FailedPath event with the
                // reason internet_connection; all other fields are null.
                ClevertapErrorHandlerService.clevertapEventErrorHandler("App_PWARedirect_E_FailedPath", null, "internet_connection", null, null, null, null, null, null, null, null, FacebookSdk.getApplicationContext());
                e.printStackTrace();
            }

            return null;
        }

        /**
         * No result is returned and this does no work, so the probe's only effects are the
         * printout and the error event.
         */
        @Override
        public void onPostExecute(Void result) {

        }
    }

}
