/*
 * Watches Wi-Fi state changes, minute ticks and replies from the Wi-Fi service, and decides when
 * to ask for the user's auto sign-in preference and when to sign in or log out. A connected state
 * change stores the SSID in the static currentSSID. On a recognised hotspot it checks the sign-in
 * state asynchronously and broadcasts CheckBalance when not signed in. It also starts GCM
 * registration. Balance replies and minute ticks go through connect, which broadcasts
 * CheckPreference only while currentSSID names a hotspot, so nothing is sent until a state change
 * has filled it in. A preference reply then either runs the sign-in or logs out.
 */
package com.soldevex.loyalty.tools.everydaywifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.DontCareWhenDone;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.tools.google.GCMClientManager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import permissions.dispatcher.NeedsPermission;

public class EverydayWiFiBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = EverydayWiFiBroadcastReceiver.class.getSimpleName();
    /**
     * Static so the SSID seen on a state change is still known to later broadcasts, which may
     * arrive on a new receiver instance. Empty until a connected state change, and again once
     * Wi-Fi is no longer connected.
     */
    private static String currentSSID = "";
    /**
     * Shared Crashlytics instance for breadcrumb logs and recorded exceptions from every branch
     * below, including the asynchronous callbacks.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Created on the first connected state change this instance handles, then reused for later
     * ones on the same instance.
     */
    private GCMClientManager gcmClientManager;
    /**
     * Time of the last successful auto sign-in seen by this instance. It exists only to suppress a
     * repeat toast within 20 seconds.
     */
    private Date dateLastConnected;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        switch (action) {
            case "android.net.wifi.STATE_CHANGE":
                try {
                    // Any exception while reading the connection state is printed and dropped, so
                    // a bad state-change broadcast ends here and leaves currentSSID as it was.
                    updateCurrentSSID(context, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "com.soldevex.loyalty.Service.WifiService.RespondPreference":

                // The extra defaults to false, so a reply that lacks "preference" takes the logout
                // branch.
                if (intent.getBooleanExtra("preference", false)) {
                    System.out.println("Network change; User wishes to auto-sign in to CLiQQ WiFi.");
                    crashlytics.log("Network change; User wishes to auto-sign in to CLiQQ WiFi.");
                    // Without a Wi-Fi connection a positive preference does nothing, neither
                    // sign-in nor logout.
                    if (com.soldevex.loyalty.tools.WifiManager.isConnectedToWifi(context)) {
                        // The answer arrives later through the listener. True means there is
                        // nothing to do, so only false starts a sign-in.
                        com.soldevex.loyalty.tools.WifiManager.isSignedIn(new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean signedIn) {
                                System.out.println("IS user signed in??---------------------------- " + signedIn);

                                if (!signedIn) {
                                    System.out.println("The user is not logged in. Attempting to sign the user in to CLiQQ WiFi.");
                                    crashlytics.log("The user is not logged in. Attempting to sign the user in to CLiQQ WiFi.");

                                    // The sign-in reports back either through done() or through
                                    // error(code) with a numeric step code.
                                    com.soldevex.loyalty.tools.WifiManager.connect(new Done() {
                                        @Override
                                        public void done() {
                                            System.out.println("Successful sign-in to CLiQQ WiFi.");

                                            // Sent through LocalBroadcastManager, so only
                                            // receivers registered in this app's process get the
                                            // UPDATE action.
                                            Intent intent = new Intent();
                                            intent.setAction("com.soldevex.loyalty.BroadcastReceivers.AutomaticWifiUpdateBroadcastReceiver.UPDATE");
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                            Calendar now = Calendar.getInstance();
                                            boolean canDisplay = true;

                                            // Suppression example: a toast is shown at t=0s and
                                            // another sign-in succeeds at t=15s; the threshold is
                                            // 0+20=20s and 15s is before it, so no toast. A
                                            // success at t=25s shows one again.
                                            if (dateLastConnected != null) {
                                                Calendar lastDateConnected = Calendar.getInstance();
                                                lastDateConnected.setTime(dateLastConnected);
                                                lastDateConnected.add(Calendar.SECOND, 20);

                                                if (now.before(lastDateConnected)) {
                                                    Log.i(TAG, "Recently just displayed a toast this minute. Won't repeat the toast.");
                                                    canDisplay = false;
                                                } else {
                                                    Log.i(TAG, "Past a minute! Ready to display a toast.");
                                                }
                                            } else {
                                                Log.i(TAG, "First time to display a toast.");
                                            }
                                            // The timestamp is refreshed even when the toast is
                                            // suppressed, so successes that keep arriving under 20
                                            // seconds apart keep the toast hidden.
                                            dateLastConnected = now.getTime();

                                            if (canDisplay) {
                                                Toast.makeText(context, "You were automatically logged in to CLiQQ WiFi.", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void error(int error) {

                                            String message = "Error occurred during WiFi auto-sign process.";

                                            // Codes 0 to 4 each replace the default message with a
                                            // step-specific one and report it as a sign-in error
                                            // event. Only code 0 adds the
                                            // "connection_availability" argument. Any other code
                                            // keeps the default message and skips the event.
                                            switch (error) {
                                                case 0:
                                                    message = "Error occurred during step 0b of WiFi process: Incorrect WiFi network (CLiQQ WiFi).";
                                                    ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_WIFI_LOGIN_E, message, "connection_availability", null, null, null, null, null, null, null, null, FacebookSdk.getApplicationContext());
                                                    break;
                                                case 4:
                                                    message = "Error on step 0a of WiFi process: Not have enough data usage.";
                                                    ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_WIFI_LOGIN_E, message, null, null, null, null, null, null, null, null, null, FacebookSdk.getApplicationContext());
                                                    break;
                                                case 1:
                                                    message = "Error on step 1 of WiFi process: Failed to get the chap-id and chap-challenge.";
                                                    ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_WIFI_LOGIN_E, message, null, null, null, null, null, null, null, null, null, FacebookSdk.getApplicationContext());
                                                    break;
                                                case 2:
                                                    message = "Error on step 2 of WiFi process: Failed to get the radius user name and password.";
                                                    ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_WIFI_LOGIN_E, message, null, null, null, null, null, null, null, null, null, FacebookSdk.getApplicationContext());
                                                    break;
                                                case 3:
                                                    message = "Error on step 3 of WiFi process: found details instead of being logged in.";
                                                    ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_WIFI_LOGIN_E, message, null, null, null, null, null, null, null, null, null, FacebookSdk.getApplicationContext());
                                                    break;
                                            }

                                            // Every error code, known or not, reaches this
                                            // Crashlytics log and the recorded exception below.
                                            crashlytics.log(message);

                                            System.out.println("Error signing in------------------------" + message);
                                            Log.e(getClass().getSimpleName(), "Could not automatically sign the user in.");
                                            crashlytics.recordException(new Exception("The user could not be automatically signed-in to CLiQQ WiFi."));
                                        }
                                    }, context);
                                } else {
                                    System.out.println("User is signed in. How to update balance here?");
                                }
                            }
                        }, context);
                    }
                } else {
                    // A false or missing preference logs out, and the completion listener ignores
                    // the outcome.
                    com.soldevex.loyalty.tools.WifiManager.logout(new DontCareWhenDone(), context);
                }
                break;

            case "com.soldevex.loyalty.Service.WifiService.RespondBalance":
                // The extra may be absent, giving null, which connect treats as an unknown balance
                // rather than a zero one.
                Serializable balance = intent.getSerializableExtra("amount");
                connect(context, balance);
                break;

            case Intent.ACTION_TIME_TICK:
                // This uses the last scan results rather than the current connection, so merely
                // being in range of a hotspot asks for the preference.
                if (isNearEverydayWiFi(context)) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.soldevex.loyalty.Service.WifiService.CheckPreference");
                    context.sendBroadcast(intent1);
                }
                // Also runs the balance check, as for a balance response
                connect(context, intent.getSerializableExtra("amount"));
                break;

            default:
                break;
        }
    }

    /**
     * A zero balance stops here. Any other value, or null, falls through to the SSID check. An
     * extra that is not a BigDecimal throws on the cast, and the exception is printed with nothing
     * sent.
     */
    private void connect(Context context, Serializable balance) {

        try {
            BigDecimal amount = (BigDecimal) balance;
            if (amount != null && amount.equals(BigDecimal.ZERO)) { return; }
            // Only the third name is compared ignoring case; the others must match exactly.
            // currentSSID is empty after a disconnect, so nothing matches then.
            if (currentSSID.equals("CLiQQ WiFi") || currentSSID.equals("CLiQQ_MACC") || currentSSID.equalsIgnoreCase("CLiQQ Wi-Fi") || currentSSID.equals("EVERY DAY! WIFI")) {

                crashlytics.log("Checking to see if the user wants to auto-sign in.");
                Intent intent = new Intent();
                intent.setAction("com.soldevex.loyalty.Service.WifiService.CheckPreference");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any exception, including one from reading scan results, is printed and makes the method
     * return false, as does an empty or null list.
     */
    @NeedsPermission("android.permission.ACCESS_COARSE_LOCATION")
    public static boolean isNearEverydayWiFi(Context context) {

        try {
            WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> wifiList = null;
            if (wifi != null) { wifiList = wifi.getScanResults(); }
            if (wifiList != null && wifiList.size() > 0) {
                for (ScanResult scanResult : wifiList) {
                    String ssid = scanResult.SSID;
                    // Most names here are compared ignoring case, and this set has one name that
                    // connect and updateCurrentSSID do not check. Being near that network can
                    // trigger a preference check that connect would not.
                    if ("CLiQQ WiFi".equalsIgnoreCase(ssid) || "CLiQQ_MACC".equals(ssid) || "CLiQQ Wi-Fi".equalsIgnoreCase(ssid) ||
                            "EVERY DAY! WIFI".equalsIgnoreCase(ssid) || "4TH_EVERYDAY_WIFI".equalsIgnoreCase(ssid)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs only for the state-change action and reads the SSID from the system WifiManager rather
     * than from the intent itself.
     */
    private void updateCurrentSSID(Context context, Intent intent) {

        // The NetworkInfo extra carried by the network state change broadcast. It decides between
        // the connected and not-connected branches.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        WifiInfo wifiInfo = ((WifiManager)context.getSystemService(context.WIFI_SERVICE)).getConnectionInfo();
        // A broadcast without network info leaves currentSSID untouched.
        if (info == null) { return; }
        if (info.isConnected()) {
            String ssid = wifiInfo.getSSID();
            // getSSID wraps UTF-8 names in double quotes, so "\"Home\"" becomes Home. Names
            // without quotes pass through unchanged.
            if (ssid.startsWith("\"")) { ssid = ssid.substring(1); }
            if (ssid.endsWith("\"")) { ssid = ssid.substring(0, ssid.length() - 1); }

            // This only logs. The hotspot check that actually drives behaviour follows below and
            // is stricter about case.
            if (ssid.equalsIgnoreCase("CLiQQ WiFi") || ssid.equalsIgnoreCase("CLiQQ_MACC") || ssid.equalsIgnoreCase("CLiQQ Wi-Fi")) {
                Log.d(TAG, "updateCurrentSSID() returned: " + ssid);
            }
            currentSSID = ssid;
            // On a hotspot the gateway is looked up first, then the sign-in state is checked
            // asynchronously. Not being signed in leads to a CheckBalance broadcast.
            if (currentSSID.equals("CLiQQ WiFi")   ||
                    currentSSID.equals("CLiQQ_MACC")   ||
                    currentSSID.equalsIgnoreCase("CLiQQ Wi-Fi") ||
                    currentSSID.equals("EVERY DAY! WIFI")) {
                com.soldevex.loyalty.tools.WifiManager.getGateway(context);
                com.soldevex.loyalty.tools.WifiManager.isSignedIn(new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isConnected) {

                        if (!isConnected) {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.soldevex.loyalty.Service.WifiService.CheckBalance");
                            context.sendBroadcast(intent1);

                        }
                    }
                }, context);

            }

            try {

                // GCM initialisation runs on every connected state change, whatever the network.
                // The manager is created once per receiver instance.
                if (null == gcmClientManager) {
                    gcmClientManager = new GCMClientManager(context);
                }

                gcmClientManager.initialize();

            } catch (Exception e) {
                crashlytics.recordException(e);
            } catch (OutOfMemoryError e) {
                crashlytics.log("initializing gcm, out of memory error");
                crashlytics.recordException(e);
            }
        } else {
            // Any state that is not connected clears the SSID, so connect stays silent until the
            // next connected change.
            currentSSID = "";
        }
    }

}
