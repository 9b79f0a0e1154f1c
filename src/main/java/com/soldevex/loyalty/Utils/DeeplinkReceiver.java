/*
 * Turns the smtDeeplink extra into a VIEW intent limited to this app's package, falls back to
 * MainActivity when no activity here can take it, and copies smtCustomPayload across in both
 * cases.
 */
package com.soldevex.loyalty.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.soldevex.loyalty.screens.MainActivity;

/**
 * Receives the push SDK's deep-link broadcast (com.smartech.EVENT_PN_INBOX_CLICK, registered by
 * CliqqApp) and opens the screen of this app that the link names; a link that names none opens
 * MainActivity. The custom payload goes along as an extra.
 */
public class DeeplinkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String deeplink = intent.getStringExtra("smtDeeplink");
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage(context.getPackageName());
        if (deeplink != null && !deeplink.isEmpty()) {
            open.setData(Uri.parse(deeplink));
        }
        // A missing or empty link leaves the intent without data, so the fallback runs; setPackage
        // keeps resolveActivity from matching other apps.
        if (open.getData() == null || open.resolveActivity(context.getPackageManager()) == null) {
            open = new Intent(context, MainActivity.class);
        }
        open.putExtra("smtCustomPayload", intent.getStringExtra("smtCustomPayload"));
        // NEW_TASK is needed because a receiver's context is not an activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
    }
}
