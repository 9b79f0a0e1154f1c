/*
 * Exception whose message puts a fixed note, about a dialog shown after its activity closed, in
 * front of the detail passed in.
 */
package com.soldevex.loyalty.Exceptions;

public class ClosedActivityException extends CliqqException {

    private final String message;

    public ClosedActivityException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return "Tried to display a dialog box when the activity was closed already. " + message;
    }

}
