/*
 * Dialog dismiss handler that clears the controller's expanded and showing flags and then notifies
 * the controller's callback.
 */
package io.evdezo.view;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {

    public final BottomSheetController controller;

    public DismissListener(BottomSheetController bottomSheetController) {
        this.controller = bottomSheetController;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        BottomSheetController bottomSheetController = this.controller;
        // Both flags are cleared before onDismissed runs, so the callback already sees the sheet
        // as closed.
        bottomSheetController.isExpanded = false;
        bottomSheetController.isDialogShowing = false;
        bottomSheetController.callback.onDismissed();
    }
}
