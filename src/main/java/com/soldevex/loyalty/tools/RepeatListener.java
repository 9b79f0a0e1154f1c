/*
 * Drives repeated clicks from one Handler on the main thread. ACTION_DOWN clicks and schedules
 * handlerRunnable, which keeps rescheduling itself, and ACTION_UP or ACTION_CANCEL removes it.
 * touchedView is the shared state that tells the runnable which view to click and whether the
 * press is still on.
 */
package com.soldevex.loyalty.tools;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks once on touch, then again every normalInterval ms after the first initialInterval ms
 * while the button is held (the +/- buttons of the points screens).
 */
public class RepeatListener implements View.OnTouchListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int initialInterval;
    private final int normalInterval;
    private final View.OnClickListener clickListener;
    private View touchedView;

    private final Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops when the press has ended or the view was disabled, e.g. by a click that
            // reached a limit; nothing is rescheduled then.
            if (touchedView != null && touchedView.isEnabled()) {
                // Rescheduled before the click, so the next tick is queued even if the click
                // disables the view; that tick then finds it disabled and ends the chain. E.g. 400
                // and 100 click at 0, 400, 500, 600 ms while held.
                handler.postDelayed(this, normalInterval);
                clickListener.onClick(touchedView);
            }
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.clickListener = clickListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drops a run still queued from an earlier press so two chains never tick at once.
                handler.removeCallbacks(handlerRunnable);
                handler.postDelayed(handlerRunnable, initialInterval);
                touchedView = view;
                view.setPressed(true);
                clickListener.onClick(view);
                // Consuming the down event is what makes the view deliver the later up or cancel
                // here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(handlerRunnable);
                view.setPressed(false);
                touchedView = null;
                return true;
        }
        // Other actions, such as moves, are not consumed and leave the repeat running.
        return false;
    }
}
