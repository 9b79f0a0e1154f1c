/*
 * Tracks activities through Android lifecycle and trim-memory callbacks and turns them into
 * higher-level hooks for a subclass. Created and resumed activities are kept once each as weak
 * references in a shared copy-on-write list, and destroyed ones are removed. A resume posts work
 * to the activity's decor view. When that work runs it reports the screen, then a return from
 * background if inBackground is set, then either a rotation or a new screen. The rotation flag
 * travels through the saved-instance bundle from onActivitySaveInstanceState to the next
 * onActivityCreated, and onTrimMemory sets inBackground for the next resume.
 */
package io.evdezo.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.GuardedBy;

import io.evdezo.core.base.utils.HSLInternalUtils;
import io.evdezo.core.logger.HSLLogger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Application activity lifecycle callbacks exist from API level 14, which this annotation declares
 * as the level the class targets.
 */
@TargetApi(14)
public abstract class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Bundle key under which the rotation marker is written on save, then read back and removed on
     * create.
     */
    private static final String EVDEZO_SAVE_INSTANCE_STATE = "EvdezoSaveInstanceState";

    /**
     * Holds each tracked activity once, compared by identity. A weak entry can outlive its
     * activity and then yields null from get(), so readers must check it. Copy-on-write means a
     * loop sees a snapshot, so an add during iteration does not throw.
     */
    @GuardedBy("Looper.getMainLooper()")
    public final CopyOnWriteArrayList<WeakReference<Activity>> activityRefs = new CopyOnWriteArrayList<>();
    /**
     * Read-only view of the same list, so callers see later additions and removals but cannot make
     * them.
     */
    public final List<WeakReference<Activity>> unmodifiableActivityRefs = Collections.unmodifiableList(activityRefs);
    /**
     * Becomes true on a create that finds the list empty and stays true until the next foreground
     * hook consumes it.
     */
    public Boolean firstLaunch = false;
    /**
     * Set from the saved bundle on create and cleared after onRotate fires.
     */
    public boolean wasRotated = false;
    /**
     * Starts true, so the very first resume also reports a foreground return; onTrimMemory sets it
     * again.
     */
    public boolean inBackground = true;

    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        HSLLogger.d("onActivityCreated: " + (activity != null ? activity.getLocalClassName() : "null"));

        // Only a re-created activity gets a bundle here, and removing the key afterwards leaves
        // the activity only its own entries.
        if (savedInstanceState != null) {
            wasRotated = savedInstanceState.getBoolean(EVDEZO_SAVE_INSTANCE_STATE, false);
            savedInstanceState.remove(EVDEZO_SAVE_INSTANCE_STATE);
        }

        // Checked before the add, so an empty list marks the start of a launch; the first activity
        // of a fresh process sees size 0.
        if (activityRefs.size() == 0) {
            firstLaunch = true;
        }

        try {
            if (activity != null) {
                // The identity scan keeps create and resume from adding a second entry for an
                // activity already tracked.
                boolean alreadyPresent = false;
                for (WeakReference<Activity> activityRef : activityRefs) {
                    if (activityRef.get() == activity) {
                        alreadyPresent = true;
                        break;
                    }
                }

                if(!alreadyPresent) {
                    activityRefs.add(new WeakReference<>(activity));
                }
            }
        } catch (Throwable e) {
            HSLLogger.d("Exception in adding Activity to ActivityList");
        }

    }

    public final void onActivityDestroyed(Activity activity) {
        HSLLogger.d("onActivityDestroyed: " + (activity != null ? activity.getLocalClassName() : "null"));
        // Remove if the activity is in our list.
        String localClass = activity.getLocalClassName();
        // Stops at the first match. The break matters because remove shifts later items while
        // count keeps the old size.
        final int count = activityRefs.size();
        for (int i = 0; i < count; i++) {
            final Activity myActivity = activityRefs.get(i).get();
            if (myActivity == activity) {
                activityRefs.remove(i);
                break;
            }
        }
        // Called whether or not the activity was found in the list.
        onDestroy(localClass);
    }

    public abstract void onDestroy(String localClass);

    public final void onActivityPaused(Activity activity) {
        HSLLogger.d("onActivityPaused: " + (activity != null ? activity.getLocalClassName() : "null"));
        // Pause passes the simple class name, while the other hooks pass getLocalClassName.
        String localClassName = activity.getClass().getSimpleName();
        onPause(localClassName);
    }

    public abstract void onPause(String localClassName);

    public final void onActivityResumed(Activity activity) {
        HSLLogger.d("onActivityResumed: " + (activity != null ? activity.getLocalClassName() : "null"));
        try {
            if(activity != null) {
                boolean alreadyPresent = false;
                for (WeakReference<Activity> activityRef : activityRefs) {
                    if (activityRef.get() == activity) {
                        alreadyPresent = true;
                        break;
                    }
                }

                if(!alreadyPresent) {
                    activityRefs.add(new WeakReference<>(activity));
                }
            }
        } catch (Throwable e) {
            HSLLogger.d("Exception in adding Activity to ActivityList");
        }

        // Posting defers the hooks to a later message on the main thread, after the current resume
        // dispatch has returned.
        ViewGroup v = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        v.post(new Runnable() {
            @Override
            public void run() {
                onActivityResumedInternal(activity);
            }
        });
    }

    // Runs from a message posted to the decor view of the resumed activity.
    void onActivityResumedInternal(final Activity activity) {
        if (activity == null) {
            HSLLogger.d("onActivityResumedInternal: Activity is null");
            return;
        }

        String screenName = activity.getLocalClassName();
        onResume(screenName);

        HSLLogger.d("onActivityResumedInternal: isInBackground = " + inBackground);
        // Runs once per background stay: the flag is cleared before the hook and firstLaunch is
        // reset after it, so only the first foreground return after launch passes true.
        if (inBackground) {
            inBackground = false;
            onBackground(firstLaunch);

            firstLaunch = false;
        }

        HSLLogger.d("onActivityResumedInternal: isRotate = " + wasRotated);
        // A resume following a create whose bundle carried the marker reports onRotate in place of
        // onNew. Clearing the flag makes the next resume report a new screen.
        if (wasRotated) {
            onRotate();
            wasRotated = false;
        } else {
            screenName = activity.getLocalClassName();
            onNew(screenName);
        }
    }

    public abstract void onNew(String screenName);

    public abstract void onRotate();

    public abstract void onResume(String screenName);

    public abstract void onBackground(Boolean firstLaunch);


    // Marks the saved state so that the recreated activity is treated as rotated.
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        HSLLogger.d("onActivitySaveInstanceState: " + (activity != null ? activity.getLocalClassName() : "null"));
        // The marker is written on each save whatever its cause, so it records a save rather than
        // detecting a rotation itself.
        outState.putBoolean(EVDEZO_SAVE_INSTANCE_STATE, true);
    }

    /**
     * Start and stop only log; background state is driven by onTrimMemory.
     */
    public final void onActivityStarted(Activity activity) {
        HSLLogger.d("onActivityStarted: " + (activity != null ? activity.getLocalClassName() : "null"));
    }

    public final void onActivityStopped(Activity activity) {
        HSLLogger.d("onActivityStopped: " + (activity != null ? activity.getLocalClassName() : "null"));
    }

    public final void onConfigurationChanged(Configuration newConfig) {
    }

    public final void onLowMemory() {
    }

    public final void onTrimMemory(int level) {
        /*
         *  TRIM_MEMORY_UI_HIDDEN == 20, TRIM_MEMORY_COMPLETE == 80
         */
        try {
            // Only these two levels move the app to background; any other trim level leaves
            // inBackground untouched.
            if (level == TRIM_MEMORY_UI_HIDDEN || level == TRIM_MEMORY_COMPLETE) {
                inBackground = true;
                onMoveToBackground();

                HSLLogger.i("App did move to background");
                // Uses the context the subclass supplies through getApplicationContext.
                HSLInternalUtils.setLastBackgroundTs(getApplicationContext());
            }
        } catch (Throwable t) {
            // A failure in the hooks is logged and swallowed so the system callback returns
            // normally.
            HSLLogger.printStackTraceMin(t, "Error in onTrimMemory");
        }
    }

    public abstract void onMoveToBackground();

    public abstract Context getApplicationContext();
}
