/*
 * Drives an on/off switch for automatic sign-in to the store WiFi hotspot, keeping the switch in
 * step with a "wifi_preference" value stored through the activity's database helper. A flip of the
 * switch reaches onClick through its checked-change listener. Turning on saves the preference,
 * shows a notice and, when already on WiFi, signs in. Turning off first asks for confirmation,
 * then saves, signs out and disconnects the network if the user is still signed in. Sign-in and
 * sign-out outcomes reach the caller through the Boolean listener, and data-usage results through
 * the BigDecimal listener. The preference must be written before updateViews resets the switch,
 * because that reset fires the change listener again and only a mismatch with the stored value
 * leads to another click.
 */
package com.soldevex.loyalty.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.DontCareWhenDoneRequest;
import com.soldevex.loyalty.Listeners.RefreshWifiListener;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.wifi.AddWifiActivity;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.WifiManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.HashMap;

public class WifiConnectDisconnectButton implements View.OnClickListener {

    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    public NetcoreUtils nc = new NetcoreUtils();

    /**
     * Receives the result of every WifiManager.connect call made from logIn and
     * onClickStatusListener. Success reports true to the caller's listener; failure picks a title
     * and text by error code.
     */
    private final Done connectionListener = new Done() {
        @Override
        public void done() {
            onClickListener.onResponse(true);
            logi("Successfully logged the user in to CLiQQ WiFi.");
        }

        @Override
        public void error(int err) {
            String title = "Log in failed";
            String success = "You were not able to log in to CLiQQ WiFi. Please try again later.";

            // Codes 0, 4 and 5 get their own title and text, and any other code keeps the generic
            // log-in failure title. Only code 4 is shown to the user as a dialog; the other
            // messages are only written to the log below.
            switch (err){
                case 0:
                    title = "Incorrect network SSID";
                    success = "Please connect to the correct network before attempting to log in. " +
                            "The name of the network should be CLiQQ WiFi or CLiQQ_MACC or CLiQQ Wi-Fi.";
                    break;
                case 4:
                    title = "No Available Data";
                    success = "You don't have any data usage left! Would you like to add WiFi data now?";
                    break;
                case 5:
                    title = "Log out failed";
                    success = "You were not able to log out from CLiQQ WiFi. Please try again later.";
                    break;

                default:
                    success = "You were not able to log in to CLiQQ WiFi. Please try again later.";
            }

            try {

            // No data left: offer to buy more
            if(err==4){
                // The builder is null-checked before show(), as in logIn and onClick. The confirm
                // button opens AddWifiActivity so the user can add data.
                AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(
                        context,
                        title,
                        success,
                        (dialog, which) -> {
                            Intent intent = new Intent(context, AddWifiActivity.class);
                            context.startActivity(intent);
                        });

                if (builder != null){ builder.show(); }
            }

            logi(title + ": " + success);

            } catch(Exception e){
                e.printStackTrace();
            }

        }
    };
    /**
     * All set once in the constructor; context is the caller's Context cast to CliqqActivity.
     */
    private final Response.Listener<BigDecimal> dataConsumptionListener;
    private final Response.Listener<Boolean> onClickListener;
    private final CliqqActivity context;
    private final CompoundButton btn_switch;
    private final ProgressDialog progressDialog;


    // Signs the user in when the status page shows they are not signed in yet
    private ResponseListenerAdapter<String> onClickStatusListener = new ResponseListenerAdapter<String>() {
        @Override
        public void onReceiveResponse(String status) {
            // The status text comes from getWifiDataUsage. Either a challenge marker or a gateway
            // id leads to the same connect call, and a page with neither leaves the connection as
            // it is.
            if (status.contains("chap-id") || status.contains("chap-challenge")) {
                logi("Found chap-id and challenge. The user is currently not signed in through radius. Now signing in.");
                WifiManager.connect(connectionListener, context);
            } else if (status.contains("gw_id")) {
                logi("Found gw_id. The user is currently not signed in through ruigi. Now signing in.");
                WifiManager.connect(connectionListener, context);
            }

        }
    };

    /**
     * Ignores the status text and only copies the stored preference into the switch, so a usage
     * query made during logout or updateViews ends with the switch matching the saved value.
     */
    private ResponseListenerAdapter<String> cacheBasedStatusListener = new ResponseListenerAdapter<String>() {
        @Override
        public void onReceiveResponse(String response) {
            try {
                String connected = context.getHelper().getConfig("wifi_preference");
                btn_switch.setChecked(Boolean.valueOf(connected));
            } catch(Exception e){
                Log.e("Wifi", e.getLocalizedMessage(), e);
            }
        }
    };

    /**
     * The context must be a CliqqActivity, otherwise the cast throws ClassCastException. The
     * change listener passes a change on to onClick only when it disagrees with the stored
     * preference, so setChecked calls from updateViews and cacheBasedStatusListener do not loop
     * back into another click.
     */
    public WifiConnectDisconnectButton(Context context,
                                       CompoundButton btn_switch,
                                       Response.Listener<BigDecimal> dataConsumptionListener,
                                       Response.Listener<Boolean> onClickListener) {
        this.onClickListener = onClickListener;
        this.context = (CliqqActivity) context;
        this.btn_switch = btn_switch;
        this.dataConsumptionListener = dataConsumptionListener;
        progressDialog = new ProgressDialog(context);

        btn_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                String connected = this.context.getHelper().getConfig("wifi_preference");
                Boolean connectedPreference = Boolean.valueOf(connected);

                // Example: stored "true" and the user flips the switch off, so isChecked is false.
                // Boolean.valueOf gives true, the two differ and onClick runs. Any exception, such
                // as one from the helper, silently drops the flip.
                if(!connectedPreference.equals(isChecked)){ onClick(this.btn_switch); }

            } catch (Exception ignored) {
            }
        });

    }


    /**
     * Skips dismissal once the activity is finishing, so a late logout callback does not touch the
     * window of a closing activity.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && !context.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Signs in only when the local data check passes. The connect result goes to
     * connectionListener. The usage query updates the balance and, through onClickStatusListener,
     * calls connect again if the page still shows a login challenge.
     */
    private void logIn() {
        if (WifiManager.checkIfHasDataAvailable(context)) {
            WifiManager.connect(connectionListener, context);
            WifiManager.getWifiDataUsage(onClickStatusListener, dataConsumptionListener, context);
        } else {
            AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(
                    context,
                    "CLiQQ WiFi",
                    "You currently don't have enough data usage left. Would you like to add WiFi credits?",
                    (dialog, which) -> {
                        Intent intent = new Intent(context, AddWifiActivity.class);
                        context.startActivity(intent);
                    });

            if (builder != null){ builder.show(); }
        }
    }

    /**
     * Shows a non-cancelable progress dialog that both logout outcomes dismiss. In either case the
     * caller finally hears false and the balance is re-fetched from CliqqAPI. A failed fetch is
     * retried once, with an error listener that ignores the result.
     */
    private void logOut() {
            showProgressDialog();
            // Runs alongside the logout; its status answer only re-applies the stored preference
            // to the switch.
            WifiManager.getWifiDataUsage(cacheBasedStatusListener, dataConsumptionListener, context);
            WifiManager.logout(
                    new Done() {
                        @Override
                        public void done() {
                            dismissProgressDialog();
                            logi("Successfully logged the user out.");
                            try {
                                DatabaseHelper helper = context.getHelper();
                                // Both outcomes of the balance refresh report false, the expected
                                // state after a logout.
                                RefreshWifiListener listener = new RefreshWifiListener(new Done() {
                                    @Override
                                    public void done() {
                                        onClickListener.onResponse(false);
                                    }

                                    @Override
                                    public void error(int err) {
                                        onClickListener.onResponse(false);
                                    }
                                }, helper);
                                CliqqAPI.getInstance(context).inquireCurrentData(listener,
                                        error -> CliqqAPI.getInstance(context).inquireCurrentData(listener, DontCareWhenDoneRequest.getInstance()));
                            } catch (ClosedDatabaseHelperException e) { //trying to log out when the user is not even using the app
                                // getHelper throws ClosedDatabaseHelperException once the helper
                                // is closed. The balance refresh is then skipped and the failure
                                // is recorded in Crashlytics.
                                crashlytics.log("Could not update wifi balance because the user left the app; Cannot access database helper.");
                                crashlytics.recordException(e);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void error(int err) {
                            dismissProgressDialog();
                            logi("The user encountered an issue logging out. Error code: "+ err);
                            try {
                                // On this path the caller hears false twice: once directly below
                                // and again when the balance refresh finishes.
                                DatabaseHelper helper = context.getHelper();
                                onClickListener.onResponse(false); //just enable toggle, let their correction decide what to do next.
                                updateWifiPreference(false); //i don't care when this is done. i will close it anyway
                                // Runs after the preference is forced to false, so the switch is
                                // set off and the change listener sees a match.
                                updateViews();

                                RefreshWifiListener refreshWifiListener = new RefreshWifiListener(new Done() {
                                    @Override
                                    public void done() {
                                        onClickListener.onResponse(false);
                                    }

                                    @Override
                                    public void error(int err) {
                                        onClickListener.onResponse(false);
                                    }
                                }, helper);

                                // Same single retry as the success path.
                                CliqqAPI.getInstance(context).inquireCurrentData(
                                        refreshWifiListener,
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                CliqqAPI.getInstance(context).inquireCurrentData(refreshWifiListener, DontCareWhenDoneRequest.getInstance());
                                            }
                                        });
                            } catch (ClosedDatabaseHelperException e) { //trying to log out when the user is not even using the app
                                crashlytics.log("Could not update wifi balance because the user left the app; Cannot access database helper.");
                                crashlytics.recordException(e);
                                e.printStackTrace();
                            }
                        }
                    }, context);
    }

    private void logi(String msg){
        Log.i(this.getClass().getSimpleName(), msg);
    }

    /**
     * Because it is not cancelable, the user cannot close it; only dismissProgressDialog in the
     * logout callbacks does.
     */
    private void showProgressDialog() {
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Logging off from CliQQ WiFi");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * String.valueOf stores "true", "false", or "null" for a null argument, and updateViews reads
     * the value back with Boolean.valueOf. A failure is printed and otherwise ignored, so the
     * switch may then fall back to the old value.
     */
    private void updateWifiPreference(Boolean connected){
        try{
            context.getHelper().updateConfig("wifi_preference", String.valueOf(connected));
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only a CompoundButton view is handled. The state is read from btn_switch rather than from
     * the clicked view.
     */
    @Override
    public void onClick(View view) {

        if (view instanceof CompoundButton) {
            // The switch state after the flip, meaning what the user is asking for.
            final boolean connected = btn_switch.isChecked();
            boolean isWifiConnected = WifiManager.isConnectedToWifi(context);
            logi("Wifi toggle button pressed. The user wants to stay connected: " + connected);


            // Runs only when the user confirms turning off. It saves false before anything else,
            // so the switch and the preference agree; then, only on WiFi, it logs out and checks
            // the sign-in state.
            DialogInterface.OnClickListener posButtonOc = (dialog, which) -> {
                HashMap<String, Object> hs = new HashMap<String, Object>();
                hs.put("wifi_logoff", "succeess");
                nc.trackEvent("Wifi_Login", hs);
                updateWifiPreference(connected);
                updateViews();

                if (isWifiConnected) {
                    logOut();
                    // Runs independently of logOut's own callbacks. If still signed in, the
                    // current network is disabled and disconnected through the platform
                    // WifiManager, obtained from the Facebook SDK's application context.
                    WifiManager.isSignedIn(new ResponseListenerAdapter<Boolean>() {

                        @Override
                        public void onReceiveResponse(Boolean response) {
                            if (response) {
                                logi("The user is currently signed in. Now signing them off.");
                                android.net.wifi.WifiManager wifiMgr = (android.net.wifi.WifiManager) FacebookSdk.getApplicationContext().getSystemService(
                                        Context.WIFI_SERVICE);
                                int netId = wifiMgr.getConnectionInfo().getNetworkId();
                                wifiMgr.disableNetwork(netId);
                                wifiMgr.disconnect();
                            }
                        }
                    }, context);
                }
            };

            // Cancel re-applies the stored preference, still true, which flips the switch back on.
            // The change listener then sees a match and does not call onClick again.
            DialogInterface.OnClickListener negButtonOc = (dialog, which) -> updateViews();

            // Turning on needs no confirmation: the preference is saved and the notice appears at
            // once. The notice adds a hint to join the hotspot when not on WiFi, and sign-in
            // starts only when already connected.
            if (connected) {
                HashMap<String, Object> hs = new HashMap<String, Object>();
                hs.put("wifi_login_success", "succeess");
                nc.trackEvent("Wifi_Login", hs);

                updateWifiPreference(true);
                updateViews();

                String msg = "Auto-sign-in will be enabled. You are now using your WiFi credits for internet access when connected to the CliQQ WiFi hotspot." +
                        (!isWifiConnected? " Please connect to the \"CLiQQ WiFi\" hotspot at the store to access the internet.":"");

                DialogUtils.displayDialog(
                        context,
                        "Turn on CLiQQ WiFi Auto-sign-in?",
                        msg
                );

                if (isWifiConnected) {
                    logIn();
                }
            } else {
                AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(
                        context,
                        "Turn off CLiQQ WiFi Auto-sign-in?",
                        "Auto-sign-in will be turned off. You will no longer be connected to CliQQ WiFi.",
                        "Turn Off",
                        "Cancel",
                        posButtonOc,
                        negButtonOc);

                if (builder != null){ builder.show(); }
            }
        }
    }


    /**
     * Re-syncs the switch from storage. Only when on WiFi does it also query usage, which updates
     * the balance listener and re-syncs the switch again through cacheBasedStatusListener.
     */
    public void updateViews() {
        try {

            String connected = context.getHelper().getConfig("wifi_preference");
            // Boolean.valueOf returns true only for "true" in any letter case. Null, "null" or any
            // other text gives false, so an unset preference shows the switch off.
            Boolean connectedPreference = Boolean.valueOf(connected);

            btn_switch.setChecked(connectedPreference);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(WifiManager.isConnectedToWifi(context)) {
            WifiManager.getWifiDataUsage(cacheBasedStatusListener, dataConsumptionListener, context);
        }
    }
}
