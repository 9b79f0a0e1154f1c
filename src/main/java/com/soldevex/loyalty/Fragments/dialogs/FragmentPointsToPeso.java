/*
 * Shows a live countdown to a conversion deadline and hides itself once the deadline passes. The
 * caller must call setDateUntil before the view is created, because the ticking thread reads
 * dateUntil on its first tick. onCreateView inflates the layout and starts a background thread.
 * Each second that thread posts a UI update through the hosting activity. The loop ends when the
 * deadline passes, which sets stop, or when onDestroyView interrupts the thread.
 */
package com.soldevex.loyalty.Fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.cache.CacheManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FragmentPointsToPeso extends Fragment {
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private View layout;
    /**
     * Deadline the countdown runs toward; it is read on the UI thread each tick, so it must be set
     * before onCreateView.
     */
    private Date dateUntil;
    /**
     * Set on the UI thread once the deadline passes, so the worker loop exits on its next check.
     */
    private boolean stop = false;
    private Thread countdown;

    public FragmentPointsToPeso() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_points_to_peso, container, false);
        TextView last = layout.findViewById(R.id.tv_countdown_timer);
        Button convert = layout.findViewById(R.id.btn_convert);

        convert.setOnClickListener(v -> {
            Toast.makeText(getContext(), "Launch Convert Activity", Toast.LENGTH_SHORT).show();
        });

        countdown = new Thread() {
            @Override
            public void run() {
                try {
                    // Ticks are only posted while an activity is attached, but the thread keeps
                    // sleeping and looping even when none is.
                    while (!isInterrupted() && !stop) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Date date = Calendar.getInstance().getTime();
                                long difference = dateUntil.getTime() - date.getTime();

                                // Once the deadline passes, the view is hidden, the loop is
                                // stopped, and the cached validity date is cleared, so later
                                // screens no longer see a deadline.
                                if (difference < 0) {
                                    layout.setVisibility(View.GONE);
                                    stop = true;
                                    CacheManager.setPointsToPesoValidityDate(null);
                                    return;
                                }

                                long daysInMilli = 1000 * 60 * 60 * 24;

                                long elapsedDays = difference / daysInMilli;

                                String text = "";
                                if (elapsedDays > 1) text += elapsedDays + " days";
                                else if (elapsedDays == 1) text += elapsedDays + " day";

                                long totalSeconds = (difference - elapsedDays) / 1000;
                                long elapsedSeconds = totalSeconds % 60;
                                long totalMinutes = totalSeconds / 60;
                                long elapsedMinutes = totalMinutes % 60;
                                // Hours wrap at 24 because whole days are shown separately; for
                                // example, 3,725,500 ms gives 0 days, 3725 seconds and the text "
                                // 01:02:05".
                                long elapsedHours = totalMinutes / 60 % 24;

                                last.setText(text + " " + String.format(Locale.US, "%02d", elapsedHours) + ":" + String.format(Locale.US, "%02d", elapsedMinutes) + ":" + String.format(Locale.US, "%02d", elapsedSeconds));
                            });
                        }

                        // Sleeping here is what makes an interrupt from onDestroyView raise
                        // InterruptedException and end the thread.
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    crashlytics.log(e.getMessage());
                }
            }
        };
        countdown.start();

        return layout;
    }

    @Override
    public void onDestroyView() {
        // Stops the ticker so it stops posting updates to a layout that has been torn down.
        if (countdown != null) countdown.interrupt();
        super.onDestroyView();
    }

    public void setDateUntil(Date dateUntil) {
        this.dateUntil = dateUntil;
    }
}
