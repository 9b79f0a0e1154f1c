/*
 * Builds an exception for a blocked account, reading its dialog title and message from string
 * resources through the given Context, with no values filled in.
 */
package com.soldevex.loyalty.Exceptions;

import android.content.Context;

import com.soldevex.loyalty.R;

public class BlockedAccountException extends CliqqException {

    public BlockedAccountException(Context context) {
        super();
        setDialogTitle(context.getString(R.string.error_blocked_account_title));
        setDialogMessage(makeErrorDescription(context));
    }

    private static String makeErrorDescription(Context context) {
        String template = context.getString(R.string.error_blocked_account);

        return template;
    }

}
