package com.soldevex.loyalty.tools.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;

import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.service.CliqqService;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Abstract class with common features of the app's loader.
 */
abstract class CliqqLoader extends Loader<ArrayList<IDisplayableContent>> {

    /**
     * Shared by all loaders to report a missing database helper.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    public RequestQueue queue;
    /**
     * Set once a helper lookup was tried on a supported context; getHelper uses it to tell the two
     * failure cases apart.
     */
    private volatile boolean created = false;
    private volatile DatabaseHelper helper;

    /**
     * Holds the unfiltered list from the last non-null delivery.
     */
    public ArrayList<IDisplayableContent> cachedData;

    public BroadcastReceiver receiver;
    private boolean mDataIsInvalid;
    private boolean hasDataChanged;

    public LoaderErrorHandler handler;

    /**
     * Only CliqqActivity and CliqqService contexts supply a helper. Any other context leaves it
     * null and the loss is only reported, not thrown.
     */
    private CliqqLoader(Context context) {
        super(context);
        queue = CliqqAPI.getInstance(context).getQueue();
        cachedData = new ArrayList<>();
        if (helper == null) {
            if (context instanceof CliqqActivity) {
                CliqqActivity activity = (CliqqActivity) context;
                try {
                    helper = activity.getHelper();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                created = true;
            } else if (context instanceof CliqqService) {
                CliqqService service = (CliqqService) context;
                try {
                    helper = service.getHelper();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                created = true;
            }
        }
        // A null helper is recorded here, but getHelper throws when it is used later.
        if (helper == null) {
            crashlytics.recordException(new ClosedDatabaseHelperException("CliqqLoader attempted to get a reference to the database helper but was not able to get one."));
        }
    }

    public CliqqLoader(Context context, LoaderErrorHandler handler) {
        this(context);
        this.handler = handler;
    }

    /**
     * Override this to remove items returned by the loader based on some criteria. By default, no items are filtered and this class returns what is received in it unmodifed
     *
     * @param items Items about to be returned in {@link #deliverResult(ArrayList)}
     * @return A filtered result that will be passed to {@link #deliverResult(Object)}
     */
    public ArrayList<IDisplayableContent> filterData(ArrayList<IDisplayableContent> items) {
        return items;
    }

    /**
     * Performs the actual registration of receivers. Registered receivers can be accessed through the field {@link #receiver}
     *
     * @param instance Instance of the {@link LocalBroadcastManager} to be used for registering receivers
     */
    public abstract void registerReceivers(LocalBroadcastManager instance);

    /**
     * Checks if the data passed matches what is already in {@link #cachedData}. Should be called only in {@link #deliverResult(ArrayList)}.
     *
     * @param data Data already filtered by {@link #filterData(ArrayList)}
     * @return True if the data has changed from {@link #cachedData}
     */
    private boolean checkIfDataHasChangedFromCache(ArrayList<IDisplayableContent> data) {
        // Compares element by element in order, so the same items in a different order count as a
        // change.
        hasDataChanged = mDataIsInvalid // Invalidated flag first since this is the quickest check
                || !Arrays.deepEquals(cachedData.toArray(), data.toArray());

        return hasDataChanged;
    }

    /**
     * Called when a new result is supposed to be delivered to the client. Data will first be checked if it has changed from {@link #cachedData}. The loader
     * also calls {@link LoaderErrorHandler#deliverResult(boolean)} to inform it of the data change.
     */
    private void prepareResult(ArrayList<IDisplayableContent> data) {
        // The handler is told about the change before the result is delivered.
        hasDataChanged = checkIfDataHasChangedFromCache(data);
        if (handler != null)
            handler.deliverResult(hasDataChanged);
    }

    /**
     * Returns an instance of {@link DatabaseHelper} to be used in querying, saving, etc.
     *
     * @return Instance of {@link DatabaseHelper}
     */
    public DatabaseHelper getHelper() {
        // Never returns null; callers that catch exceptions around it turn this into an empty
        // load.
        if (helper == null)
            if (created) {
                throw new IllegalStateException("Helper is null for some unknown reason");
            } else {
                throw new IllegalStateException("A call has not been made to onCreate() yet so the helper is null");
            }
        return helper;
    }

    /**
     * Marks the data as invalid so that the next delivered result is treated as changed.
     */
    public void invalidate() {
        // Makes the next delivery count as changed even if the items are equal to the cache.
        mDataIsInvalid = true;
    }

    @Override
    public void onForceLoad() {
        if (handler != null)
            handler.onStartLoading();
    }

    /**
     * The receiver is dropped only after it has been unregistered, so a failed unregister keeps
     * the reference.
     */
    @Override
    public void onReset() {
        if (handler != null)
            handler.onReset();
        if (receiver != null) {
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartLoading() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());

        // Guards against registering a second receiver each time loading starts.
        if (receiver == null)
            registerReceivers(manager);
    }

    @Override
    public void deliverResult(ArrayList data) {
        // A null result delivers an empty list and leaves the cache and handler as they were; it
        // is delivered even when the loader is not started.
        if (data == null) {
            super.deliverResult(new ArrayList<IDisplayableContent>());
        } else {
            ArrayList<IDisplayableContent> result = filterData(data);
            prepareResult(result);
            // The cache is updated after the comparison, even when the loader is stopped, so the
            // next comparison uses it.
            cachedData = data;
            if (isStarted())
                super.deliverResult(result);
        }
    }
}
