/*
 * Bottom sheet behavior callback that keeps the controller's expanded and shown flags in step with
 * the sheet's state and reports expansion to the controller's callback; slides are only logged.
 */
package io.evdezo.view;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public final class SheetStateListener extends BottomSheetBehavior.BottomSheetCallback {

    public final BottomSheetController controller;

    public SheetStateListener(BottomSheetController bottomSheetController) {
        this.controller = bottomSheetController;
    }

    @Override
    public final void onSlide(@NonNull View view, float f) {
        controller.log("btm sheet moved");
    }

    @Override
    public final void onStateChanged(@NonNull View view, int i) {
        // 3 is BottomSheetBehavior.STATE_EXPANDED; onExpanded gets the old isExpanded value before
        // it is set true, so it can tell a first expansion from a repeat.
        if (i == 3) {
            BottomSheetController bottomSheetController = this.controller;
            bottomSheetController.callback.onExpanded(bottomSheetController.isExpanded);
            BottomSheetController bottomSheetController2 = this.controller;
            bottomSheetController2.isExpanded = true;
        } else if (i == 5) {
            BottomSheetController bottomSheetController3 = this.controller;
            bottomSheetController3.isExpanded = false;
            // Only the sheet tagged "evdezo_bottom_sheet" clears the shown flag.
            if (Objects.equals(view.getTag(), "evdezo_bottom_sheet")) {
                this.controller.isBottomSheetShown = false;
            }
        }
    }
}
