/*
 * Runs a sticky background service that keeps two runtime broadcast receivers registered for as
 * long as it lives. On Android 8 and later it first promotes itself to the foreground with a blank
 * notification. One receiver, an EverydayWiFiBroadcastReceiver, hears Wi-Fi state changes, the
 * per-minute time tick and the two RESPOND actions; the other answers the two CHECK actions. A
 * CHECK request is answered from the cache or the database by rebroadcasting the same intent under
 * the matching RESPOND action, which the first receiver then picks up. onDestroy unregisters what
 * onCreate registered.
 */
package com.soldevex.loyalty.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.facade.Wifi;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.everydaywifi.EverydayWiFiBroadcastReceiver;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.Objects;

public class WifiService extends CliqqService {

    /**
     * Created in onCreate; the null check in onDestroy covers a destroy that happens before it was
     * assigned.
     */
    private EverydayWiFiBroadcastReceiver everydayWiFiBroadcastReceiver;
    /**
     * Shared Crashlytics instance, used by the check receiver to report failed database access.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Request actions that CheckBalanceReceiver is registered for.
     */
    public static final String CHECK_BALANCE_ACTION = "com.soldevex.loyalty.Service.WifiService.CheckBalance";
    public static final String CHECK_PREFERENCE = "com.soldevex.loyalty.Service.WifiService.CheckPreference";

    /**
     * Reply actions; the reply carries "amount" as a BigDecimal or "preference" as a Boolean.
     */
    public static final String RESPOND_BALANCE_ACTION = "com.soldevex.loyalty.Service.WifiService.RespondBalance";
    public static final String RESPOND_PREFERENCE = "com.soldevex.loyalty.Service.WifiService.RespondPreference";

    /**
     * START_STICKY asks the system to recreate the service after killing it; receivers are set up
     * in onCreate, so repeated start commands never register them twice.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 26+ a notification needs an existing channel, so the channel is created before
        // the notification built for startForeground with id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = "Wifi";
            String channelName = "Wifi";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Fails fast with a NullPointerException if the system service lookup returns null.
            Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("")
                    .setContentText("");
            startForeground(1, notificationBuilder.build());

        }

        Log.i("WifiService", "WifiService started");

        //Connectivity Broadcast Receiver
        this.everydayWiFiBroadcastReceiver = new EverydayWiFiBroadcastReceiver();
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        wifiFilter.addAction(RESPOND_BALANCE_ACTION);
        wifiFilter.addAction(RESPOND_PREFERENCE);
        // TIME_TICK fires once a minute and reaches only receivers registered at runtime, as this
        // one is.
        wifiFilter.addAction("android.intent.action.TIME_TICK");
        this.registerReceiver(this.everydayWiFiBroadcastReceiver, wifiFilter);

        //Check Balance Broadcast Receiver
        IntentFilter checkBalanceFilter = new IntentFilter();
        checkBalanceFilter.addAction(CHECK_PREFERENCE);
        checkBalanceFilter.addAction(CHECK_BALANCE_ACTION);
        this.registerReceiver(this.CheckBalanceReceiver, checkBalanceFilter);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregistered without a check because onCreate always registers it; unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered.
        this.unregisterReceiver(this.CheckBalanceReceiver);
        if (this.everydayWiFiBroadcastReceiver != null) {
            this.unregisterReceiver(this.everydayWiFiBroadcastReceiver);
        }
    }

    /**
     * Answers balance and preference queries by rewriting and rebroadcasting the received intent.
     */
    private final BroadcastReceiver CheckBalanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Fetched once for both branches; a closed helper throws
                // ClosedDatabaseHelperException, handled below with no reply sent.
                DatabaseHelper databaseHelper = getHelper();
                String action;
                if (intent.getAction()!= null) {
                    action = intent.getAction();
                    // Only the two CHECK actions match this receiver's filter, so the action is
                    // always rewritten before the rebroadcast; otherwise the broadcast would come
                    // straight back here.
                    switch (action) {
                        case CHECK_BALANCE_ACTION:
                            // The cached value is preferred: a cached "150" becomes BigDecimal
                            // 150. A malformed cache string throws NumberFormatException, which
                            // the generic catch swallows, so no reply goes out.
                            String cache = CacheManager.get("wifi_balance");
                            BigDecimal value;
                            if (cache == null) {
                                value = Wifi.getDownloadLimit(databaseHelper);
                            } else {
                                value = new BigDecimal(cache);
                            }
                            // The incoming intent is reused, so any extras the sender put in
                            // travel with the reply.
                            intent.setAction(RESPOND_BALANCE_ACTION);
                            intent.putExtra("amount", value);
                            break;
                        case CHECK_PREFERENCE:
                            String wifi = databaseHelper.getConfig("wifi_preference");
                            // Boolean.valueOf is true only for "true" in any case; null or any
                            // other text gives false.
                            Boolean isEnabled = Boolean.valueOf(wifi);
                            intent.setAction(RESPOND_PREFERENCE);
                            intent.putExtra("preference", isEnabled);
                            break;
                    }

                    // Restricts delivery to receivers in this app's package.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            } catch (ClosedDatabaseHelperException e) {
                // The requester receives no reply on this path.
                crashlytics.log("Urgent issue: the WiFi service does not have an access to the database helper.");
                crashlytics.recordException(e);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
