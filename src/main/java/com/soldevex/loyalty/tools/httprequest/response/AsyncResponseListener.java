package com.soldevex.loyalty.tools.httprequest.response;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

/**
 * The volley library normally handles responses in the main thread. This class is useful for cases where the  response
 * takes a while to process.
 *
 * To use this properly, the work() function should be treated as you would treat a doInBackground() function and the
 * onFinished() function should be treated as you would treat an onPostExecute function.
 */
public abstract class AsyncResponseListener<T, R> implements com.android.volley.Response.Listener<T> {

    //Required variables
    private AsyncTask<Void, Void, R> asyncTask;
    private boolean isCanceled = false;

    //Functions to override
    /** Treat this as you would treat a doInBackground function */
    public abstract R work(T response);
    /** Treat this as you would treat an onPostExecute function. This is optional */
    public void onFinished(R finishedObject){}

    /** Cancels the processing of this response listener */
    public void cancel()
    {
        // Cancelling before any response arrives also counts, so a later response is ignored.
        if (asyncTask != null)
        {
            if (isCanceled)
                return;
            asyncTask.cancel(true);
        }
        isCanceled=true;
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onResponse(final T response)
    {
        // Ignores responses once cancel has run.
        if (isCanceled)
            return;

        asyncTask = new AsyncTask<Void, Void, R>() {
            @Override
            public void onPostExecute(R finished) {
                onFinished(finished);
            }
            @Override
            public R doInBackground(Void... voids) {
                R finishedObject = null;
                try
                {
                    // Exceptions from work are swallowed, so onFinished then receives null.
                    finishedObject = work(response);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return finishedObject;
            }
        };

        // Runs on the shared pool so slow work does not queue behind other serial AsyncTasks.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
