/*
 * Builds an exception for an empty argument, using a resource title and a resource template whose
 * first ? is replaced with the given argument text.
 */
package com.soldevex.loyalty.Exceptions;

import android.content.Context;

import com.soldevex.loyalty.R;

public class EmptyArgumentException extends CliqqException {

    public EmptyArgumentException(Context context, String argument) {
        super();
        setDialogTitle(context.getString(R.string.empty_argument_title));
        setDialogMessage(makeErrorDescription(context, argument));
    }

    private static String makeErrorDescription(Context context, String argument) {
        String template = context.getString(R.string.empty_argument);
        return template.replaceFirst("\\?", argument);
    }
}
