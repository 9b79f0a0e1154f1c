/*
 * Builds a no-network exception whose texts come from string resources when a Context is given,
 * and from fixed English strings when it is null.
 */
package com.soldevex.loyalty.Exceptions;

import android.content.Context;

import com.soldevex.loyalty.R;

public class NoNetworkException extends CliqqException {

    public NoNetworkException(Context context) {
        super();
        if(context != null) {
            setDialogTitle(context.getString(R.string.no_network_connection_title));
            setDialogMessage(context.getString(R.string.no_network_connection));
        }
        else
        {
            setDialogTitle("No network connection");
            setDialogMessage("You are not connected to the internet");
        }
    }

    public NoNetworkException(Context context, String action) {
        super();
        // The title is built from the action without using the Context, e.g. action "Login" gives
        // "Login failed".
        setDialogTitle(action + " failed");
        if(context != null) {
            setDialogMessage(context.getString(R.string.no_network_connection));
        }
        else
        {
            setDialogMessage("You are not connected to the internet");
        }
    }

}
