/*
 * Two plain getters: one for the dialog's heading, one for its body.
 */
package com.soldevex.loyalty.interfaces;

/** What a dialog shows for an error or a notice. */
public interface IDialogMessage {

    String getDialogTitle();

    String getDialogMessage();
}
