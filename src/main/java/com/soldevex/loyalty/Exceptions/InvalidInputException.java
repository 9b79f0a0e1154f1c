/*
 * Builds an exception with the fixed title "Invalid Input" and the caller's own message; the
 * Context goes unused.
 */
package com.soldevex.loyalty.Exceptions;

import android.content.Context;

public class InvalidInputException extends CliqqException {

    public InvalidInputException(Context context, String message) {
        super();
        setDialogTitle("Invalid Input");
        setDialogMessage(message);
    }
}
