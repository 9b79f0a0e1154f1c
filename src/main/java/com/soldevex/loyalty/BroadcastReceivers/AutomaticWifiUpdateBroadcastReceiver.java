/*
 * Passes a broadcast carrying ACTION_UPDATE on to the Wi-Fi connect button handed in through
 * setButton, which then refreshes its views. Other actions, and any broadcast that arrives before
 * a button is set, do nothing; the button reference stays until setButton replaces it.
 */
package com.soldevex.loyalty.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevex.loyalty.Fragments.WifiConnectDisconnectButton;

public class AutomaticWifiUpdateBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATE = "com.soldevex.loyalty.BroadcastReceivers.AutomaticWifiUpdateBroadcastReceiver.UPDATE";
    private WifiConnectDisconnectButton button;

    public AutomaticWifiUpdateBroadcastReceiver(){

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_UPDATE.equals(intent.getAction())) {
            if (button != null){
                button.updateViews();
            }
        }
    }

    public void setButton(WifiConnectDisconnectButton button){
        this.button = button;
    }
}
