package io.evdezo.view;

import android.util.Log;

/**
 * Stand-in for the Evdezo SDK's bottom sheet controller (no registry serves it): the state flags
 * and the callback that DismissListener, ResetRunnable and SheetStateListener update and call.
 */
public class BottomSheetController {
    public final Callback callback;
    public boolean isBottomSheetShown;
    public boolean isDialogShowing;
    public boolean isExpanded;
    public boolean resetScheduled;

    public BottomSheetController(Callback callback) {
        this.callback = callback;
    }

    public void log(String message) {
        Log.d("BottomSheetController", message);
    }

    public interface Callback {
        void onDismissed();

        void onReset();

        void onExpanded(boolean wasExpanded);
    }
}
