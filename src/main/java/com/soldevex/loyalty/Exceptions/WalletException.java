/*
 * Builds an exception for invalid wallet credentials, reading the dialog title and message from
 * string resources through the given Context; nothing is filled in.
 */
package com.soldevex.loyalty.Exceptions;

import android.content.Context;

import com.soldevex.loyalty.R;

public class WalletException extends CliqqException {

    public WalletException(Context context) {
        super();
        setDialogTitle(context.getString(R.string.error_invalid_wallet_credentials_title));
        setDialogMessage(makeErrorDescription(context));
    }

    private static String makeErrorDescription(Context context) {
        String template = context.getString(R.string.error_invalid_wallet_credentials);

        return template;
    }

}
