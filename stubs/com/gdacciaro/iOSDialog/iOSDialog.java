package com.gdacciaro.iOSDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the iOS-style dialog library's dialog (no registry serves it): a plain dialog with
 * the title, the subtitle and one positive button that calls its listener.
 */
public class iOSDialog extends Dialog {

    iOSDialog(Context context, String title, String subtitle, String positiveLabel, boolean boldPositive,
              iOSDialogClickListener positiveListener, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        // Plain framework views are used here, so the library's iOS-style styling does not appear.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);

        TextView subtitleView = new TextView(context);
        subtitleView.setText(subtitle);
        subtitleView.setGravity(Gravity.CENTER);
        layout.addView(subtitleView);

        Button positive = new Button(context);
        positive.setText(positiveLabel);
        if (boldPositive) positive.setTypeface(Typeface.DEFAULT_BOLD);
        positive.setOnClickListener(v -> {
            if (positiveListener != null) positiveListener.onClick(this);
        });
        layout.addView(positive);
        setContentView(layout);
    }
}
