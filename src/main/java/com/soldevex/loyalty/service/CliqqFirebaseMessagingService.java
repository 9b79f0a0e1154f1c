/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. onMessageReceived
 * first asks the SmartPush SDK whether the data payload belongs to it and, if so, hands the whole
 * payload over. Otherwise it builds its own notification on "admin_channel", taking title and text
 * from the data payload and then from the notification part, with a tap that opens MainActivity
 * carrying them as extras. setupChannels relies on the notificationManager field, which
 * onMessageReceived assigns just before calling it. onNewToken passes a new token to SmartPush,
 * stores it in shared preferences and registers it with the server when a member is logged in.
 */
package com.soldevex.loyalty.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pritanor.android.smartechpush.SmartPush;
import com.pritanor.android.smartechpush.notification.channel.SMTNotificationChannel;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.google.GCMClientManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class CliqqFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Assigned in onMessageReceived and read by setupChannels; it stays null until a message
     * reaches the non-SmartPush path.
     */
    private NotificationManager notificationManager;
    public SMTNotificationChannel.Builder smtBuilder;


    /**
     * Posts a notification with a fixed title on the default channel, always with ID 0, so each
     * call replaces the previous one. The one-shot PendingIntent opens MainActivity and clears any
     * activities above an existing instance.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notif_loyaltypoints)
                        .setContentTitle("Hello")
                        .setContentText(messageBody)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    /**
     * Creates the high-importance "admin_channel" with red lights and vibration. Creating an
     * existing channel ID again does not reset the user's settings for it, so it may run for every
     * message. It does nothing while the notificationManager field is still null.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels(){
        String adminChannelName = "Global channel";
        String adminChannelDescription = "Notifications sent from the app admin";

        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel("admin_channel", adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    /**
     * Either the SmartPush SDK takes the message or the app posts its own notification, never
     * both. Failures in the app's own path are caught by the Throwable handler at the end and only
     * logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        // Stays false when the JSON conversion or the SmartPush check throws, so such messages
        // fall through to the app's own notification.
        boolean isSmartech = false;

        try {
            JSONObject mJSONObject = new JSONObject(remoteMessage.getData());
            isSmartech = SmartPush.getInstance(new WeakReference<Context>(getApplicationContext()))
                    .isNotificationFromSmartech(mJSONObject);
            Log.d("SmartechNotification",
                    "Received payload is: " + remoteMessage.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isSmartech) {
            SmartPush.getInstance(new WeakReference<Context>(getApplicationContext()))
                    .handlePushNotification(new JSONObject(remoteMessage.getData()).toString());
        } else {

            try {

                String  message = "";
                String title = "";
                int random;
                Random rand = new Random();

                // A value from 0 to 59999 that serves as both the notification ID and the intent
                // action. Each message therefore normally gets its own notification instead of
                // replacing the last; two messages that draw the same number share one.
                random = rand.nextInt(60000);

                if(remoteMessage.getData().size() > 0 ){
                    // A data payload gives the title and text; a notification part below wins.
                    Bundle b = new Bundle();
                    for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                        b.putString(entry.getKey(), entry.getValue());
                    }
                    message = b.getString("message", "");
                    title = b.getString("title", "");
                }

                // Check if message contains a notification payload.
                if (remoteMessage.getNotification() != null) {
                    Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                    message = remoteMessage.getNotification().getBody();
                    title = "";
                    if (remoteMessage.getNotification().getTitle() != null) {
                        title = remoteMessage.getNotification().getTitle();
                    }
                }

                // The extras carry the resolved text to MainActivity. CLEAR_TOP with SINGLE_TOP
                // reuses an existing MainActivity at the top instead of stacking a new one.
                Intent rIntent = new Intent().setClass(this, MainActivity.class);
                rIntent.putExtra("message_id", random);
                rIntent.putExtra("message", message);
                rIntent.putExtra("title", title);
                // The distinct action makes each intent unequal under Intent.filterEquals.
                // PendingIntent.getActivity with the shared request code 0 therefore creates a
                // separate PendingIntent per message instead of matching an earlier one.
                rIntent.setAction(random + "_action");
                rIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // From Android 12 (S) a mutability flag is required, so FLAG_IMMUTABLE is used
                // there. Older releases use FLAG_UPDATE_CURRENT, which replaces the extras of a
                // matching existing PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, rIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

                // Must be assigned before setupChannels runs, because that method reads this field
                // and skips channel creation while it is null.
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Both branches post the same kind of notification on "admin_channel" with the
                // random ID. In this one, a notification part again overrides the message, and its
                // title replaces the current one only when non-null.
                if(remoteMessage.getData().size()>0)
                {
                    Bundle b = new Bundle();
                    for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                        b.putString(entry.getKey(), entry.getValue());
                    }
                        // Check if message contains a notification payload.
                        if (remoteMessage.getNotification() != null) {
                            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                            message = remoteMessage.getNotification().getBody();
                            if (remoteMessage.getNotification().getTitle() != null) {
                                title = remoteMessage.getNotification().getTitle();
                            }
                        }

                        rIntent.putExtra("from", remoteMessage.getFrom());
                        rIntent.putExtra("message", message);
                        rIntent.putExtra("title", title);
                        String channelId = "admin_channel";

                        // Notification channels exist only from Oreo, so the channel is created
                        // there before posting; earlier releases post without one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            setupChannels();
                        }

                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(this, channelId)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(message)
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                        .setAutoCancel(true)
                                        .setSound(defaultSoundUri)
                                        .setContentIntent(pendingIntent);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notificationBuilder.setChannelId(channelId);
                        }

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        if (notificationManager != null) {
                            // Posting under the random ID leaves earlier notifications from this
                            // path on screen.
                            notificationManager.notify(random, notificationBuilder.build());
                        }

                }else
                {
                    // Check if message contains a notification payload.
                    if (remoteMessage.getNotification() != null) {
                        Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                        message = remoteMessage.getNotification().getBody();
                        title = "";
                        if (remoteMessage.getNotification().getTitle() != null) {
                            title = remoteMessage.getNotification().getTitle();
                        }
                    }

                    // Reached only with an empty data map, so message and title are still ""
                    // unless the notification part supplied them.
                    rIntent.putExtra("from", remoteMessage.getFrom());
                    rIntent.putExtra("message", message);
                    rIntent.putExtra("title", title);
                    String channelId = "admin_channel";


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setupChannels();
                    }


                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this, channelId)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(title)
                                    .setContentText(message)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                    .setAutoCancel(true)
                                    .setSound(defaultSoundUri)
                                    .setContentIntent(pendingIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                        notificationBuilder.setChannelId(channelId);
                    }

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (notificationManager != null) {
                        notificationManager.notify(random, notificationBuilder.build());
                    }
                }

            } catch (Throwable t) {
                // Catching Throwable keeps any failure while building or posting the notification
                // inside this method; it is logged and the message is dropped.
                Log.d("MYFCMLIST", "Error parsing FCM message", t);
            }

            }
    }


    /**
     * Called when Firebase issues a new registration token. SmartPush receives the token first;
     * then it is stored and, for a logged-in member, sent to the server.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        SmartPush.getInstance(new WeakReference<Context>(this))
                .setDevicePushToken(token);
        sendRegistrationToServer(token);
    }


    /**
     * Keeps the token where GCMClientManager and the sign-out read it, and registers it with the
     * server for a logged-in member.
     */
    private void sendRegistrationToServer(String token) {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(GCMClientManager.PROPERTY_REG_ID, token).apply();
        // Without a cached access token, only the stored copy is kept. The server call's outcome
        // is only logged either way.
        if (CacheManager.getAccessToken() != null) {
            CliqqAPI.getInstance(this).registerGcmId(token, response -> Log.i(TAG, "Token registered."),
                    error -> Log.e(TAG, "Token not registered.", error));
        }
    }


}
