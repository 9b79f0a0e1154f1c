/*
 * Turns each incoming GCM message into a system notification built from its "message" and "title"
 * values. createNotification fills the builder and target intent fields, and notifyMessage then
 * reads them, so the two must run in that order. Without a stored account the tap opens
 * MainActivity; with one it opens the transactions screen, selecting "peso" when the title
 * mentions money-related words. The database helper is opened lazily for the account lookup and
 * released when the service is destroyed.
 */
package com.soldevex.loyalty.tools.google;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.security.SecureRandom;

public class GcmMessageHandler extends GcmListenerService {

    private Context context;
    /**
     * Filled by createNotification and read by notifyMessage.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Target of the notification tap, chosen from whether an account exists.
     */
    private Intent intent;
    private DatabaseHelper databaseHelper;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        createNotification(data);
    }

    private void createNotification(Bundle data) {

        try {
            String mesage = data.getString("message");
            String title = data.getString("title");

            context = getBaseContext();
            mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(mesage).setAutoCancel(true);

            Account account = AccountManager.getInstance(getHelper());
            if (account == null) {
                intent = new Intent(context, MainActivity.class);
            } else {
                intent = new Intent(context, ViewTransactionsActivity.class);
                // Each check lowercases the title and looks for a substring, so a title such as
                // "Payment received" also matches through "pay".
                if (title != null && (title.toLowerCase().contains("e-money") || title.toLowerCase().contains("voucher") ||
                        title.toLowerCase().contains("add money") || title.toLowerCase().contains("pay") ||
                        title.toLowerCase().contains("money"))) {
                    intent.putExtra("selected", "peso");
                }
            }

            notifyMessage();

        } catch (Exception e) {
            // Any failure, including a missing account table or notification service, is logged
            // and no notification is shown.
            Log.e("GCM", e.getMessage(), e);
        }
    }

    private void notifyMessage() {
        context = getBaseContext();

        SecureRandom generator = new SecureRandom();
        // A random value from 0 to 543253 is used as both the PendingIntent request code and the
        // notification ID, so separate messages usually get separate notifications instead of
        // replacing one another.
        int requestId = generator.nextInt(543254);

        // NEW_TASK is needed because the activity starts from a service context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance of the target instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Puts the PendingIntent into the notification builder
        mBuilder.setContentIntent(contentIntent);

        // Get an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //build the notification and issues it with notification manager.
        mNotifyMgr.notify(requestId, mBuilder.build());


    }

    /**
     * OpenHelperManager counts references, so this single lazy acquisition is balanced by the one
     * releaseHelper in onDestroy.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public void onDestroy() {
super.onDestroy();
Log.v("GCM", "GCM Message handling service shutting down");
    // Releases only when a helper was actually acquired, keeping the reference count balanced.
    if (databaseHelper != null) {
        OpenHelperManager.releaseHelper();
        databaseHelper = null;
    }

}


}
