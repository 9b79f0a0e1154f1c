package com.gdacciaro.iOSDialog;

/**
 * Stand-in for the iOS-style dialog library's button listener (no registry serves it): gets the
 * dialog whose button was pressed.
 */
public interface iOSDialogClickListener {
    void onClick(iOSDialog dialog);
}
