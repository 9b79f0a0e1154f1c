/*
 * Adds a second title and message, meant for a dialog, to an ordinary exception and exposes them
 * through IDialogMessage. Both stay null until their setters are called, because the constructors
 * fill in only the exception's own message.
 */
package com.soldevex.loyalty.Exceptions;

import com.soldevex.loyalty.interfaces.IDialogMessage;

/** Base of the app's own exceptions: each carries the title and message of the dialog that shows it. */
public class CliqqException extends Exception implements IDialogMessage {

    private String dialogTitle;
    private String dialogMessage;

    public CliqqException() {
        super();
    }

    /**
     * This text feeds getMessage, not getDialogMessage.
     */
    public CliqqException(String message) {
        super(message);
    }

    @Override
    public String getDialogTitle() {
        return dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    @Override
    public String getDialogMessage() {
        return dialogMessage;
    }

    public void setDialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
    }
}
