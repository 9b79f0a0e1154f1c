/*
 * Shows the WiFi card, which displays the remaining data balance and the time of the last update,
 * filled from a cache, a remote inquiry and a WiFi data-usage check. A swipe refresh calls
 * inquireCurrentData, and its result goes through RefreshWifiListener to a Done callback, which
 * starts CheckInternetConnection. That task fetches data usage when WiFi and the internet are
 * reachable, and otherwise falls back to the cached "wifi_data_usage" value. The switch button's
 * click starts VerifyWifiConnectionTask, which takes a similar path but ends in
 * updateConnectionStatus. The receiver is registered in onCreate, unregistered in onDestroy, and
 * handed the button built in onCreateView.
 */
package com.soldevex.loyalty.Fragments.card;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.BroadcastReceivers.AutomaticWifiUpdateBroadcastReceiver;
import com.soldevex.loyalty.Fragments.WifiConnectDisconnectButton;
import com.soldevex.loyalty.Fragments.main.FragmentTabHome;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.DontCareWhenDone;
import com.soldevex.loyalty.Listeners.RefreshWifiListener;
import com.soldevex.loyalty.Models.facade.Wifi;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.WifiManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.InquireCurrentDataResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class FragmentWifiCard extends FragmentCard {

    // Create an instance of the Crashlytics service
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    // WiFi Button
    private WifiConnectDisconnectButton btn_Wifiswitch;
    /**
     * Gets the button reference twice: once in onCreate, before any view exists, and again in
     * onCreateView.
     */
    private AutomaticWifiUpdateBroadcastReceiver receiver;
    /**
     * The Boolean from the button is ignored, and every click starts a connection check. Running
     * on the thread-pool executor lets it run alongside the other tasks in this class.
     */
    private final ResponseListenerAdapter<Boolean> onClickListener = new ResponseListenerAdapter<Boolean>() {
        @Override
        public void onReceiveResponse(Boolean value) {
            new VerifyWifiConnectionTask(FragmentWifiCard.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };
    /**
     * Consumption reported by the button goes straight to updateWifiDetails, which computes and
     * shows what remains.
     */
    private final ResponseListenerAdapter<BigDecimal> dataConsumptionListener = new ResponseListenerAdapter<BigDecimal>() {
        @Override
        public void onReceiveResponse(BigDecimal dataConsumption) {
            FragmentWifiCard.this.updateWifiDetails(dataConsumption);
        }
    };

    public FragmentWifiCard() {
        //empty constructor
    }

    /**
     * In MainActivity the home tab is told that the "wifi" card finished; elsewhere this card's
     * own swipe spinner is stopped, but only if the activity is alive. Exceptions are printed and
     * swallowed, so a detached fragment does not crash the calling task callback.
     */
    private void doneLoading() {
        try {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                FragmentTabHome home = mainActivity.getFragment(FragmentTabHome.class);
                home.setRefreshed("wifi");
            } else if (getActivity() != null && layout_swipeRefreshLayout != null && !getActivity().isFinishing()) {
                layout_swipeRefreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag becomes CheckInternetConnection's success flag; true means its offline path still
     * stamps the last-updated time.
     */
    private void getUsage(Boolean cached) {
        new CheckInternetConnection(this, cached).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String getCacheBalance() {
        // The same key is read in onResume and written in updateWifiDetails.
        return "wifi_balance";
    }

    @Override
    public String getCacheLastUpdatedKey() {
        // Both tasks stamp this key, and it is read to build the "Last updated" text.
        return "wifi_last_updated";
    }

    @Override
    public int getLayoutID() {
        return R.layout.card_cliqqwifi;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        // Only broadcasts carrying exactly this action reach the receiver.
        filter.addAction("com.soldevex.loyalty.BroadcastReceivers.AutomaticWifiUpdateBroadcastReceiver.UPDATE");

        receiver = new AutomaticWifiUpdateBroadcastReceiver();
        // btn_Wifiswitch is still null at this point, because onCreateView runs later; that method
        // sets the button on the receiver again.
        receiver.setButton(btn_Wifiswitch);

        FragmentActivity activity = getActivity();

        // Registration needs an attached activity; onDestroy unregisters under the same check.
        if (activity != null) {
            // Register Broadcast Receiver
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            try {
                // Wraps the layout's switch with both listeners. If building it throws, the
                // exception is ignored and the receiver keeps its earlier value.
                btn_Wifiswitch = new WifiConnectDisconnectButton(getActivity(), (CompoundButton) v.findViewById(R.id.btn_switch), dataConsumptionListener, onClickListener);
                receiver.setButton(btn_Wifiswitch);
            } catch (Exception ignored) {
            }
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, against the same LocalBroadcastManager.
        if (getActivity() != null) {
            // Unregister Broadcast Receiver
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    /**
     * Shows status from the cache first, then optionally reconnects, then asks the server. Both
     * the success and the error outcome end in getUsage, so the spinner is stopped either way.
     */
    @Override
    public void onRefresh() {
        updateConnectionStatus();
        Done refreshDone = new Done() {
            @Override
            public void done() {
                // Passing true means the offline branch of CheckInternetConnection still stamps
                // the last-updated time.
                getUsage(true);
            }

            @Override
            public void error(int error) {
                try {
                    // Error code 6 adds a blocked-account toast. Every error still falls through
                    // to getUsage(false), so the card updates from local data without stamping the
                    // time.
                    if (6 == error) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.error_blocked_account), Toast.LENGTH_LONG).show();
                        }
                    }
                    getUsage(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        RefreshWifiListener refreshWifiListener = new RefreshWifiListener(refreshDone, getHelper());
        try {
            // Boolean.valueOf yields true only for the text "true" in any case, so a missing
            // config means no reconnect. The connect result is discarded through DontCareWhenDone.
            // An exception here, such as a null helper, is printed so the inquiry below still
            // runs.
            if (Boolean.valueOf(getHelper().getConfig("wifi_preference")) && WifiManager.isConnectedToWifi(getActivity())) {
                WifiManager.connect(DontCareWhenDone.getInstance(), getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseListenerAdapter<InquireCurrentDataResponse> listener = new ResponseListenerAdapter<InquireCurrentDataResponse>() {
            @Override
            public void onReceiveErrorResponse(VolleyError error) {
                try {
                    // Only CliqqVolleyError is reported, along with its dialog message. Any other
                    // Volley error goes straight to the local usage check.
                    if (error instanceof CliqqVolleyError) {
                        CliqqVolleyError cliqqVolleyError = (CliqqVolleyError) error;
                        crashlytics.recordException(new Exception("Could not update WiFi balance. error = [" + cliqqVolleyError.getDialogMessage() + "]."));
                        Log.d(getClass().getSimpleName(), "onErrorResponse() called with: error = [" + cliqqVolleyError.getDialogMessage() + "]. Could not update WiFi balance.");
                    }
                    getUsage(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceiveResponse(InquireCurrentDataResponse response) {
                // RefreshWifiListener, built with the Done callback and the helper, processes the
                // response and then calls done or error.
                refreshWifiListener.onResponse(response);
            }
        };

        // One listener object serves as both the success and the error listener.
        CliqqAPI.getInstance(getContext()).inquireCurrentData(listener, listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows cached values at once; a missing cached balance clears the text instead of showing
        // stale content.
        String cacheBalance = CacheManager.get("wifi_balance");
        if (cacheBalance == null) {
            tv_cardBalance.setText("");
        } else {
            BigDecimal balance = BalanceUtils.getBalance(cacheBalance);
            tv_cardBalance.setText(BalanceUtils.displaySpecific(balance));
        }

        Date timestamp = CacheManager.getTimestamp("wifi_last_updated");
        if (timestamp != null) {
            // PrettyTime renders the timestamp as a relative English phrase appended to "Last
            // updated".
            PrettyTime pt = new PrettyTime(Locale.ENGLISH);
            String lastUpdate = "Last updated " + pt.format(timestamp);
            if (tv_lastUpdated != null)
                tv_lastUpdated.setText(lastUpdate);
        }

        updateConnectionStatus();
        btn_Wifiswitch.updateViews();
    }

    /**
     * Converts the cached usage into a displayed balance, then checks the sign-in state. The
     * finally block always ends with checkWiFiConnectivity when an activity is attached, which
     * requires the host to be a CliqqActivity.
     */
    private void updateConnectionStatus() {
        try {
            String cacheBalance = CacheManager.get("wifi_data_usage");
            // A missing cache entry is treated as zero MB used.
            if (cacheBalance == null) {
                cacheBalance = "0";
            }

            // The cached figure is converted with Wifi.mbToBytes, so updateWifiDetails receives
            // the same unit that the other callers pass.
            updateWifiDetails(Wifi.mbToBytes(new BigDecimal(cacheBalance)));


            if (getActivity() != null) {
                if (WifiManager.isSignedInToWiFiCache()) {
                    getActivity().runOnUiThread(() -> {
                    });
                } else {
                    getActivity().runOnUiThread(() -> {
                    });
                }
                if (WifiManager.isConnectedToWifi(getContext())) {
                    // The sign-in callback can arrive after the fragment detaches, hence the
                    // null-activity return.
                    WifiManager.isSignedIn(new ResponseListenerAdapter<Boolean>() {
                        @Override
                        public void onReceiveResponse(Boolean response) {
                            FragmentActivity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            if (response) {
                                activity.runOnUiThread(() -> {
                                });
                            } else {
                                activity.runOnUiThread(() -> {
                                });
                            }
                        }
                    }, getContext());
                } else {
                    getActivity().runOnUiThread(() -> {
                    });
                }
            }
        } catch (Exception e) {
            // Errors whose message mentions "not attached to Activity" are not reported. An
            // exception with a null message is also skipped, since the check needs a message.
            if (e.getMessage() != null && !e.getMessage().contains("not attached to Activity")) {
                crashlytics.recordException(e);
            }
        } finally {
            // Runs even after an exception above, so connectivity is always rechecked.
            if (getActivity() != null) {
                ((CliqqActivity) getActivity()).checkWiFiConnectivity();
            }
        }
    }

    /**
     * Everything runs on the UI thread. Remaining MB comes from Wifi.getMBDataRemaining and is
     * clamped at zero, so a result of -12.5 is shown and cached as 0. toPlainString keeps the
     * cached text free of exponents; for example, 1E+3 is stored as "1000".
     */
    private void updateWifiDetails(BigDecimal dataConsumption) {
        // Update WiFi data consumption
        try {
            final DatabaseHelper helper = getHelper();
            // A null helper is thrown into the catch below, so neither the cache nor the view
            // changes.
            if (helper == null) {
                throw new NullPointerException("DatabaseHelper is null when updating WiFi");
            }
            Activity activity = getActivity();
            // With no activity attached, nothing is updated, and "wifi_balance" keeps its previous
            // value.
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    BigDecimal balanceRemaining = Wifi.getMBDataRemaining(helper, dataConsumption);
                    if (balanceRemaining.compareTo(BigDecimal.ZERO) < 0) {
                        balanceRemaining = BigDecimal.ZERO;
                    }
                    CacheManager.put("wifi_balance", balanceRemaining.toPlainString());

                    tv_cardBalance.setText(BalanceUtils.displaySpecific(balanceRemaining));

                    Date timestamp = CacheManager.getTimestamp("wifi_last_updated");
                    if (timestamp != null) {
                        PrettyTime pt = new PrettyTime(Locale.ENGLISH);
                        String lastUpdate = "Last updated " + pt.format(timestamp);
                        if (tv_lastUpdated != null)
                            tv_lastUpdated.setText(lastUpdate);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks reachability off the main thread. If reachable, it fetches data usage and then
     * refreshes the status; if not, it stamps the time and refreshes from the cache. A weak
     * reference keeps a pending task from holding the fragment in memory.
     */
    public static class VerifyWifiConnectionTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<FragmentWifiCard> activityReference;

        // only retain a weak reference to the fragment
        public VerifyWifiConnectionTask(FragmentWifiCard context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                // Short-circuiting means the internet check runs only when WiFi is connected. Any
                // exception, such as a cleared reference, returns null, which onPostExecute treats
                // like false.
                return WifiManager.isConnectedToWifi(activityReference.get().getContext())
                        && WifiManager.isConnectedToInternet(activityReference.get().getContext());  // Check InternetAddress is reachable
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(Boolean bool) {
            try {
                VerifyWifiConnectionTask task = this;
                if (bool != null && bool) {
                    // The first callback gets the raw response text. If it contains "chap-id",
                    // "chap-challenge" or "gw_id", connect is called; both branches make the same
                    // call. The status refresh runs in every case.
                    WifiManager.getWifiDataUsage(response -> {
                        if (response.contains("chap-id") || response.contains("chap-challenge")) {
                            WifiManager.connect(new DontCareWhenDone(), task.activityReference.get().getContext());
                        } else if (response.contains("gw_id")) {
                            WifiManager.connect(new DontCareWhenDone(), task.activityReference.get().getContext());
                        }
                        task.activityReference.get().updateConnectionStatus();
                    }, dataUsage -> {
                        try {
                            // The usage value itself is not used here. updateConnectionStatus
                            // reads "wifi_data_usage" from the cache instead.
                            CacheManager.timestamp("wifi_last_updated");
                            task.activityReference.get().updateConnectionStatus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, activityReference.get().getContext());
                } else {
                    // The offline path also stamps the time, so the label advances even without
                    // fresh data.
                    CacheManager.timestamp("wifi_last_updated");
                    task.activityReference.get().updateConnectionStatus();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by the refresh flow. The success flag decides whether the offline path stamps the
     * last-updated time.
     */
    public static class CheckInternetConnection extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<FragmentWifiCard> activityReference;
        private Boolean success;

        // only retain a weak reference to the fragment
        public CheckInternetConnection(FragmentWifiCard context, Boolean success) {
            activityReference = new WeakReference<>(context);
            this.success = success;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                return WifiManager.isConnectedToWifi(activityReference.get().getContext())
                        && WifiManager.isConnectedToInternet(activityReference.get().getContext());  // Check InternetAddress is reachable
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(Boolean bool) {
            try {
                if (bool != null && bool) {
                    CheckInternetConnection task = this;
                    // The response text only triggers a reconnect; it does not end loading or
                    // change the balance.
                    WifiManager.getWifiDataUsage(new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response.contains("chap-id") || response.contains("chap-challenge")) {
                                WifiManager.connect(new DontCareWhenDone(), task.activityReference.get().getContext());
                            } else if (response.contains("gw_id")) {
                                WifiManager.connect(new DontCareWhenDone(), task.activityReference.get().getContext());
                            }
                        }
                    }, response -> {
                        // The usage callback ends loading and stamps the time. It then shows a
                        // balance computed from the freshly fetched usage rather than the cache.
                        try {
                            task.activityReference.get().doneLoading();
                            CacheManager.timestamp("wifi_last_updated");
                            task.activityReference.get().updateWifiDetails(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, activityReference.get().getContext());
                } else {
                    // Offline path: loading ends first. The time is stamped only when success is
                    // true, that is, after a successful server inquiry.
                    activityReference.get().doneLoading();
                    if (success) {
                        CacheManager.timestamp("wifi_last_updated");
                    }

                    String cacheBalance = CacheManager.get("wifi_data_usage");
                    if (cacheBalance == null) {
                        cacheBalance = "0";
                    }

                    // Uses the same cache fallback and MB-to-bytes conversion as
                    // updateConnectionStatus.
                    activityReference.get().updateWifiDetails(Wifi.mbToBytes(new BigDecimal(cacheBalance)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
