/*
 * Each text is kept in a field so it can be set before or after the view exists. Every setter
 * stores its value and calls refresh, which copies all fields into the layout once there is one.
 * onCreateView inflates the layout, runs refresh to catch up on earlier setters and wires both
 * buttons.
 */
package com.soldevex.loyalty.Fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.soldevex.loyalty.R;

/**
 * A dialog with a title, a message, a content area (layout_dialog_content) for subclasses and an
 * OK button; a Cancel button shows once setCancelMessage is called. OK runs the OK listener when
 * one is set, else closes the dialog; Cancel closes it.
 */
public class CliqqDialog extends DialogFragment {

    /**
     * Null until onCreateView runs, and refresh returns early while it is null.
     */
    public View layout;
    private String title;
    private String message;
    private String okMessage;
    private boolean showCancel;
    private View.OnClickListener okListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.dialog_cliqq, container, false);
        refresh();
        // The OK listener replaces the default close, so a listener that should also close the
        // dialog has to dismiss it itself.
        layout.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            if (okListener != null) {
                okListener.onClick(v);
            } else {
                dismissAllowingStateLoss();
            }
        });
        layout.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismissAllowingStateLoss());
        return layout;
    }

    /** Values set before the view exists are shown once it is made. */
    private void refresh() {
        if (layout == null) {
            return;
        }
        if (title != null) {
            ((TextView) layout.findViewById(R.id.tv_dialog_title)).setText(title);
        }
        ((TextView) layout.findViewById(R.id.tv_dialog_message)).setText(message);
        if (okMessage != null) {
            ((TextView) layout.findViewById(R.id.btn_ok)).setText(okMessage);
        }
        layout.findViewById(R.id.btn_cancel).setVisibility(showCancel ? View.VISIBLE : View.GONE);
    }

    public void setCancelMessage() {
        showCancel = true;
        refresh();
    }

    public void setDialogMessage(String message) {
        this.message = message;
        refresh();
    }

    public void setDialogTitle(String title) {
        this.title = title;
        refresh();
    }

    public void setOKmessage(String okMessage) {
        this.okMessage = okMessage;
        refresh();
    }

    /**
     * No refresh is needed here, because the listener is read at click time and not copied into
     * the view.
     */
    public void setOkListener(View.OnClickListener okListener) {
        this.okListener = okListener;
    }
}
