/*
 * A bound Android service that gives notification data and a pending-offer badge count to the
 * components bound to it. On creation it registers itself with a GetNotificationsLoader and starts
 * loading, then forwards each load result to every listener registered through NotificationBinder.
 * Through the same binder, clients can read stored notifications and count pending offers. Each of
 * those runs on the AsyncTask thread pool and reports back to Volley-style listeners on the main
 * thread. On Android O and later the service runs in the foreground with a blank notification.
 */
package com.soldevex.loyalty.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Notification;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.loaders.GetNotificationsLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class NotificationsService extends CliqqService implements Loader.OnLoadCompleteListener<ArrayList<IDisplayableContent>> {

    /**
     * The id under which this service registers itself with the notifications loader.
     */
    private static final int NOTIFICATION_LOADER = 1;
    //==================================================================================================
    // USAGE: This class provides notification data to the components bound to it

    private final IBinder binder;
    /**
     * Filled and emptied through NotificationBinder; an ArrayList allows duplicates, so a listener
     * registered twice is called twice and needs two unregister calls.
     */
    private final ArrayList<Loader.OnLoadCompleteListener<ArrayList<IDisplayableContent>>> listeners;
    /**
     * Records ClosedDatabaseHelperException raised while reading notifications.
     */
    public FirebaseCrashlytics crashlytics;

    public NotificationsService() {
        super();
        binder = new NotificationBinder();
        listeners = new ArrayList<>();
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance, which calls back into this service.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels and the foreground start apply only from API 26; the channel id
        // and name are both "Notification", and the foreground notification has an empty title and
        // text.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "Notification";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) Objects.requireNonNull(getSystemService(NOTIFICATION_SERVICE))).createNotificationChannel(channel);

            android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .build();

            startForeground(1, notification);
        }

        // The loader reports each result to onLoadComplete, which relays it to the bound
        // listeners.
        Loader<ArrayList<IDisplayableContent>> loader = GetNotificationsLoader.getInstance(this,null);  //Get NotificationsLoader
        //registers this service as listener under the loader id
        loader.registerListener(NOTIFICATION_LOADER,this);
        //execute loader up on registeration
        loader.startLoading();
    }

    @Override
    public void onLoadComplete(@NonNull Loader<ArrayList<IDisplayableContent>> loader, @Nullable ArrayList<IDisplayableContent> data) {
        try{
            // An explicit iterator lets null entries be removed during the pass without a
            // ConcurrentModificationException. An exception from any listener ends the pass, so
            // the listeners after it miss that result.
            Iterator<Loader.OnLoadCompleteListener<ArrayList<IDisplayableContent>>> iterator = listeners.iterator();
            while(iterator.hasNext()) {
                Loader.OnLoadCompleteListener<ArrayList<IDisplayableContent>> listener = iterator.next();
                if(listener != null) {
                    listener.onLoadComplete(loader,data);
                } else {
                    iterator.remove();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    //==================================================================================================
    // LOGIC
    //

    /**
     * Retrieves Notifications from the database
     */
    private void readNotificationsDatabase(final Response.Listener<List<Notification>> listener, final Response.ErrorListener error) {
        // Local async task to read database of existing notifications
        AsyncTask<Void, Void, List<Notification>> asyncTask = new AsyncTask<Void, Void, List<Notification>>() {
            @Override
            public List<Notification> doInBackground(Void... voids) {
                try {
                    QueryBuilder qb = getHelper().getDao(Notification.class).queryBuilder();
                    // Selects rows whose type is history or news; other notification types never
                    // reach the listener.
                    Where where = qb.where();
                    where.or(where.eq("type", Notification.NotificationType.history), where.eq("type", Notification.NotificationType.news));
                    List<Notification> notifications = qb.query();

                    // Drop history entries that are not flagged as notifications
                    for (Iterator<Notification> iterator = notifications.iterator(); iterator.hasNext(); ) {
                        Notification noti = iterator.next();
                        History history = noti.getHistory();
                        // Rows with no linked History, such as news, are kept; only history rows
                        // flagged as not being notifications are dropped.
                        if (history != null && !history.isNotification()) {
                            iterator.remove();
                        }
                    }

                    // The order comes from Notification's own compareTo.
                    Collections.sort(notifications);

                    return notifications;
                } catch (ClosedDatabaseHelperException e) {
                    crashlytics.recordException(e);
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // After any failure the listener still receives null through onPostExecute; the
                // error listener runs only if the task is cancelled.
                return null;
            }

            @Override
            public void onPostExecute(List<Notification> notifications) {
                // Runs on the main thread; listener must be non-null, since it is called without a
                // check.
                listener.onResponse(notifications);
            }

            @Override
            public void onCancelled(List<Notification> notifications) {
                if (error != null) {
                    error.onErrorResponse(new VolleyError());
                }
            }
        };

        // The thread pool lets this read run alongside other AsyncTasks instead of waiting behind
        // them on the serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateBadgeNumberOfPendingOffers(final Response.Listener<Integer> success, final Response.ErrorListener error) {
        AsyncTask<Void, Void, Integer> countTaskRedeemedOffers = new AsyncTask<Void, Void, Integer>() {
            @Override
            public Integer doInBackground(Void... voids) {
                Integer integer = 0;
                try {
                    QueryBuilder qb = getHelper().getDao(AccountOffer.class).queryBuilder();
                    // An offer counts as pending when its status is none of Expired, Claimed or
                    // Unused and its dateExpired is after the current time.
                    Where where = qb.where();
                    where.and(where.ne("status", AccountOffer.Status.Expired),
                            where.ne("status", AccountOffer.Status.Claimed),
                            where.ne("status", AccountOffer.Status.Unused),
                            where.gt("dateExpired", Calendar.getInstance().getTime()));
                    long longCount = qb.countOf();
                    // intValueExact throws when the count exceeds the int range; the catch below
                    // turns that, like any query failure, into a count of 0.
                    integer = new BigDecimal(longCount).intValueExact();
                } catch (Exception e) {
                    //Counting the records failed; report zero
                }
                return integer;
            }

            @Override
            public void onPostExecute(Integer count) {
                try {

                // With a count of 3, "3" is cached under "notifications" and a local broadcast
                // carries notifications=3. A count of 0 sends nothing and leaves any earlier
                // cached value, yet success still receives 0.
                if (count > 0) {
                    CacheManager.put("notifications", String.valueOf(count));
                    Intent intent = new Intent("com.soldevex.loyalty.Fragments.FragmentMainTabManager.ACTION_UPDATE_BADGE");
                    intent.putExtra("notifications", count);
                    intent.putExtra("from", "notificationService");
                    // Delivered only within this app, to receivers registered for this action
                    // string.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }

                success.onResponse(count);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(Integer count) {
                try {
                    if (error != null) {
                        error.onErrorResponse(new VolleyError());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

        countTaskRedeemedOffers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binder Class
     */
    public class NotificationBinder extends Binder {
        /**
         * Gives bound clients access to the service's private database read; results arrive on the
         * main thread.
         */
        public void readNotificationsDatabase(Response.Listener<List<Notification>> success, Response.ErrorListener error) {
            NotificationsService.this.readNotificationsDatabase(success, error);
        }

        /**
         * Gives bound clients access to the pending-offer count, which also updates the cache and
         * badge broadcast when the count is positive.
         */
        public void updateBadgeNumberOfPendingOffers(Response.Listener<Integer> success, Response.ErrorListener error) {
            NotificationsService.this.updateBadgeNumberOfPendingOffers(success, error);
        }

        public void registerListener(Loader.OnLoadCompleteListener<ArrayList<IDisplayableContent>> listener) {
            // Null listeners are ignored; a registered listener receives every later loader result
            // until it is unregistered.
            if(listener != null) {
                listeners.add(listener);
            }
        }

        public void unregisterListener(Loader.OnLoadCompleteListener<ArrayList<IDisplayableContent>> listener) {
            // Removes the first entry equal to the given listener, leaving any duplicate in place.
            if(listener != null) {
                listeners.remove(listener);
            }
        }
    }
}
