/*
 * Builds an exception for an argument that must not be zero, using a resource title and a template
 * whose first ? takes the given argument text.
 */
package com.soldevex.loyalty.Exceptions;

import android.content.Context;

import com.soldevex.loyalty.R;

public class NonZeroArgumentException extends CliqqException {

    public NonZeroArgumentException(Context context, String argument) {
        super();
        setDialogTitle(context.getString(R.string.error_non_zero_argument_title));
        setDialogMessage(makeErrorDescription(context, argument));
    }

    private static String makeErrorDescription(Context context, String argument) {
        String template = context.getString(R.string.error_non_zero_argument);
        return template.replaceFirst("\\?", argument);
    }
}
