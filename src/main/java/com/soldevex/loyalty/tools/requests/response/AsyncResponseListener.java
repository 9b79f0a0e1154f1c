/*
 * Runs a subclass's work() on a background AsyncTask for each Volley response and passes the
 * result to onFinished() on the main thread. cancel() cancels a task that has already started,
 * which then skips onPostExecute, and it sets isCanceled so any later response is ignored.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.os.AsyncTask;
import android.os.Build;

public abstract class AsyncResponseListener<T, R> implements com.android.volley.Response.Listener<T> {

    private AsyncTask<Void, Void, R> asyncTask;
    private boolean isCanceled = false;

    public void cancel() {
        // Only a started task can be canceled. Calling cancel() before any response has arrived
        // still marks the listener, so that response is ignored.
        if (asyncTask != null && !isCanceled) {
            asyncTask.cancel(true);
        }
        isCanceled = true;
    }

    @Override
    public void onResponse(final T response) {
        if (!isCanceled) {
            asyncTask = new AsyncTask<Void, Void, R>() {
                @Override
                protected R doInBackground(Void... voids) {
                    R work = null;
                    try {
                        // Any exception from work() is printed and becomes a null result, so
                        // onFinished() must accept null.
                        work = work(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return work;
                }

                @Override
                protected void onPostExecute(R r) {
                    onFinished(r);
                }
            };

            // executeOnExecutor exists from API 11, and the thread pool lets several responses'
            // tasks run side by side.
            if (Build.VERSION.SDK_INT >= 11) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                asyncTask.execute();
            }
        }
    }

    protected abstract R work(T response);

    public void onFinished(R result) {}
}
