/*
 * Switches a screen's progress bar, error text and a set of extra views on or off as a load
 * starts, delivers, fails or resets. Each of the three can be missing, and every method checks for
 * null before touching one.
 */
package com.soldevex.loyalty.tools.loaders;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.soldevex.loyalty.R;

import java.net.UnknownHostException;
import java.util.ArrayList;

public class LoaderErrorHandler {

    private View pb_progressBar;
    private final TextView tv_errorMessage;
    private ArrayList<View> views;

    /**
     * This form has no progress bar and an empty view list, so only the error text reacts.
     */
    public LoaderErrorHandler(TextView tv_errorMessage) {
        this.tv_errorMessage = tv_errorMessage;
        this.views = new ArrayList<>();
    }

    public LoaderErrorHandler(View pb_progressBar, TextView tv_errorMessage, ArrayList<View> views) {
        this.pb_progressBar = pb_progressBar;
        this.tv_errorMessage = tv_errorMessage;
        this.views = views;
    }

    /**
     * Leaves views null, so setViewsVisible does nothing for handlers built this way.
     */
    public LoaderErrorHandler(View pb_progressBar, TextView tv_errorMessage) {
        this.pb_progressBar = pb_progressBar;
        this.tv_errorMessage = tv_errorMessage;
    }

    public LoaderErrorHandler(View pb_progressBar) {
        this.pb_progressBar = pb_progressBar;
        this.tv_errorMessage = null;
        this.views = null;
    }

    private void setProgressBarVisible(boolean visible) {
        if (pb_progressBar == null) {
            return;
        }
        if (visible) {
            pb_progressBar.setVisibility(View.VISIBLE);
            if (tv_errorMessage != null) {
                tv_errorMessage.setVisibility(View.GONE);
            }
        } else {
            pb_progressBar.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void setViewsVisible(boolean visible) {
        if (views == null) {
            return;
        }
        // Null entries are logged and skipped, not allowed to crash the loop.
        for (View view : views) {
            if (view == null) {
                Log.e("LoaderErrorHandler", "You should not be adding null views to an error handler.");
                continue;
            }
            if (visible) {
                view.setVisibility(View.VISIBLE);
                // Each shown view starts 50 px lower and fully transparent. It then slides up and
                // fades in over 500 ms, slowing down towards the end.
                view.setTranslationY(50f);
                view.setAlpha(0);
                view.animate()
                        .translationY(0)
                        .alpha(1)
                        .setDuration(500)
                        .setInterpolator(new DecelerateInterpolator());
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The extra views are shown only when the delivered data is empty. When data is present they
     * are left as they are. The error text is hidden in both cases.
     */
    public void deliverResult(boolean dataIsEmpty) {
        setProgressBarVisible(false);
        if (dataIsEmpty) {
            setViewsVisible(true);
        }
        if (tv_errorMessage != null) {
            tv_errorMessage.setVisibility(View.GONE);
        }
    }

    /**
     * The error text is shown only when the cause is an UnknownHostException, with the
     * no-connection string. Every other failure just clears the progress bar and views. Any
     * exception thrown here is swallowed.
     */
    public void handleError(VolleyError e) {
        onReset();
        // Only an unknown host is reported, as a missing network connection
        try {
            if (e.getCause() instanceof UnknownHostException) {
                if (tv_errorMessage != null) {
                    tv_errorMessage.setVisibility(View.VISIBLE);
                    String errorMessage = tv_errorMessage.getContext().getResources().getString(
                            R.string.no_network_connection);
                    tv_errorMessage.setText(errorMessage);
                }
            }

        } catch (Exception e1) {
        }
    }

    /**
     * Unlike the VolleyError form, this always shows the given message if there is an error view.
     */
    public void handleError(String message) {
        onReset();
        if (tv_errorMessage != null) {
            tv_errorMessage.setVisibility(View.VISIBLE);
            tv_errorMessage.setText(message);
        }
    }

    public void onReset() {
        setProgressBarVisible(false);
        setViewsVisible(false);
    }

    public void onStartLoading() {
        setProgressBarVisible(true);
    }

    /**
     * Only a change hides the views; false leaves them as they are.
     */
    public void setDataHasChanged(boolean hasChanged) {
        if (hasChanged) {
            setViewsVisible(false);
        }
    }

}
