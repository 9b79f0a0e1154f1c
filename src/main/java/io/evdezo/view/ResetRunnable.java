/*
 * Runnable that clears the controller's resetScheduled flag before calling onReset, so code run
 * from that callback sees no reset pending.
 */
package io.evdezo.view;

public final class ResetRunnable implements Runnable {

    public final BottomSheetController controller;

    public ResetRunnable(BottomSheetController bottomSheetController) {
        this.controller = bottomSheetController;
    }

    @Override
    public final void run() {
        BottomSheetController bottomSheetController = this.controller;
        bottomSheetController.resetScheduled = false;
        bottomSheetController.callback.onReset();
    }
}
