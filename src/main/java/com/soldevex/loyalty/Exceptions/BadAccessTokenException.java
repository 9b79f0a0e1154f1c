/*
 * Builds an exception for a rejected access token, reading both its dialog title and message from
 * string resources; the Context serves only to look those strings up.
 */
package com.soldevex.loyalty.Exceptions;

import android.content.Context;

import com.soldevex.loyalty.R;

public class BadAccessTokenException extends CliqqException {

    public BadAccessTokenException(Context context) {
        super();
        setDialogTitle(context.getString(R.string.error_bad_access_token_title));
        setDialogMessage(makeErrorDescription(context));
    }

    private static String makeErrorDescription(Context context) {
        String template = context.getString(R.string.error_bad_access_token);

        return template;
    }

}
