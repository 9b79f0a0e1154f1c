/*
 * Builds an invalid-PIN exception with a resource title. The one-argument constructor always uses
 * the plain invalid-PIN message, while the two-argument one switches to a no-connection message
 * when isConnected is false.
 */
package com.soldevex.loyalty.Exceptions;

import android.content.Context;

import com.soldevex.loyalty.R;

public class InvalidPinException extends CliqqException {

    public InvalidPinException(Context context) {
        super();
        setDialogTitle(context.getString(R.string.error_invalid_wallet_pin_title));
        setDialogMessage(makeErrorDescription(context));
    }

    private static String makeErrorDescription(Context context) {
        String template = context.getString(R.string.error_invalid_wallet_pin);

        return template;
    }

    public InvalidPinException(Context context, Boolean isConnected) {
        super();
        setDialogTitle(context.getString(R.string.error_invalid_wallet_pin_title));

        // isConnected is unboxed here, so it must not be null.
        if (!isConnected) {
            setDialogMessage(context.getString(R.string.error_invalid_wallet_pin_no_connection));
        } else {
            setDialogMessage(context.getString(R.string.error_invalid_wallet_pin));
        }
    }
}
