/*
 * Loads the member's notifications through a chain of network calls: it fetches and stores the
 * rewards catalogue, the account rewards and the coupons, saves the gathered offers, then sends
 * two new-notification requests and delivers the resulting list once contact names are resolved.
 * The step counter i and the load counter drive the chain: httpCall dispatches on i, nextCall
 * raises it, and the replies of steps 1, 3 and 4 check that their load is still the current one.
 * Errors go to the handler and Crashlytics and then skip to the next step. filterData separately
 * counts new notifications plus pending offers in the background and broadcasts the count as a
 * badge update. A local ACTION_REFRESH broadcast forces a new load.
 */
package com.soldevex.loyalty.tools.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Notification;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.tools.ListUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.GetAllNotificationsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetAccountCliqqShopRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetAccountRewardsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedGiftsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SentBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SentPointsRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountCliqqShopResponse;
import com.soldevex.loyalty.tools.httprequest.response.AccountOfferResponse;
import com.soldevex.loyalty.tools.httprequest.response.OfferResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GetNotificationsLoader extends CliqqLoader {

    /**
     * Shared Crashlytics handle that errorListener uses to record each error passed to it, whether
     * it comes from the network or from a null reply.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * The most recent background task started by a step: steps 1 and 3 to save replies, steps 5
     * and 6 to save offers. Each new task replaces this reference, so only the latest one can be
     * cancelled by onForceLoad, onReset or the save methods.
     */
    private AsyncTask<Void, Void, Void> asyncTask;
    /** The notification requests of the current load: step 5's and step 6's. */
    private final ArrayList<GetAllNotificationsRequest> getAllNotificationsRequests = new ArrayList<>();
    /**
     * The loader created last; getInstance resets the previous one before replacing it, so the
     * older loader's task and requests are stopped through its onReset.
     */
    private static GetNotificationsLoader instance;
    /**
     * Coupon replies gathered at step 4 and written to the database at step 5; onForceLoad
     * replaces it with a new list so a new load does not save an earlier load's replies again.
     */
    private ArrayList<AccountOfferResponse> offerResponses = null;
    /**
     * Latest non-null list from either notification request. resolvedContacts delivers whatever
     * this holds when contact resolution calls back, so a delivery may carry the other request's
     * list if it was stored while names were being resolved.
     */
    private ArrayList<Notification> finalResponse;
    /**
     * Shop item replies that step 6 writes to the database; onForceLoad starts each load with an
     * empty list.
     */
    private ArrayList<AccountCliqqShopResponse> cliqqShopResponses = null;
    /**
     * Step number read by httpCall and raised by nextCall. It stays at 6 once both notification
     * requests are sent, and only an error reported at that point moves it to 7, which matches no
     * step.
     */
    private int i;
    /** Counts the forced loads, so a reply to an earlier load's request is told apart. */
    private int load;
    /**
     * Action that Receiver listens for once registerReceivers has run; a local broadcast with it
     * forces a new load.
     */
    public final static String ACTION_REFRESH = "GetNotificationsLoader.ACTION_REFRESH";

    /**
     * Cancels in-flight requests by request class, covering the history and reward request types;
     * called by both onForceLoad and onReset before any new work starts.
     */
    private void cancelAllRequests() {
        CliqqAPI.cancel(ReceivedBrandPointsRequest.class, getContext());
        CliqqAPI.cancel(ReceivedPointsRequest.class, getContext());
        CliqqAPI.cancel(SentPointsRequest.class, getContext());
        CliqqAPI.cancel(SentBrandPointsRequest.class, getContext());
        CliqqAPI.cancel(ReceivedGiftsRequest.class, getContext());
        CliqqAPI.cancel(GetAccountRewardsRequest.class, getContext());
        CliqqAPI.cancel(GetAccountCliqqShopRequest.class, getContext());
    }


    /**
     * Private, so loaders come from getInstance; it also records itself as the static instance.
     */
    private GetNotificationsLoader(Context context, LoaderErrorHandler handler) {
        super(context, handler);
        instance = this;
    }

    /**
     * Resets any previous loader before making a new one and always returns the new loader, never
     * the old one.
     */
    public static GetNotificationsLoader getInstance(Context context, LoaderErrorHandler handler) {
        if (instance != null) {
            instance.reset();
        }
        instance = new GetNotificationsLoader(context, handler);
        return instance;
    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();
        // An unfinished save task belongs to the earlier load; cancelling it means its
        // onPostExecute never runs, so it cannot advance the new load's step counter.
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED)
            asyncTask.cancel(true);
        cancelAllRequests();
        stopNotificationRequests();
        offerResponses = new ArrayList<>();
        cliqqShopResponses = new ArrayList<>();
        // The step counter restarts at 1 and load is raised before httpCall, so every callback of
        // this load captures the new load value. Example: if load 3's catalogue reply arrives
        // after a refresh has made load 4, its check 3 != 4 returns early.
        i = 1;
        load++;
        httpCall();
    }

    @Override
    public void onReset() {

        // The background task is cancelled first, then the notification requests are marked not
        // alive, then the network requests are cancelled. Only after that is the base class reset,
        // so no pending callback delivers into a reset loader.
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED)
            asyncTask.cancel(true);

        stopNotificationRequests();

        cancelAllRequests();

        super.onReset();
    }

    /** Stops the notification requests, so they store and deliver nothing more. */
    private void stopNotificationRequests() {
        for (GetAllNotificationsRequest request : getAllNotificationsRequests)
            request.setIsAlive(false);
        // Clearing the list keeps stopped requests from piling up across loads.
        getAllNotificationsRequests.clear();
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // Stores the shared CliqqAPI request queue in the inherited queue field.
        queue = CliqqAPI.getInstance(getContext()).getQueue();
        cachedData = new ArrayList<>();

        if (cachedData.size() > 0) {
            deliverResult(cachedData);
        }
    }

    /**
     * Starts a background count for the tab badge and returns the base class's filtering of data
     * at once; the badge result arrives later and never changes what is returned.
     */
    @Override
    public ArrayList<IDisplayableContent> filterData(ArrayList<IDisplayableContent> data) {
        // The background task works on a copy, so removing entries from it leaves the caller's
        // list untouched.
        final ArrayList<IDisplayableContent> pending = new ArrayList<>(data);
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    Iterator<IDisplayableContent> iterator = pending.iterator();

                    while (iterator.hasNext()) {
                        IDisplayableContent content = iterator.next();
                        // Every entry is cast to Notification; an entry of another type throws
                        // ClassCastException, which the catch turns into a count of 0.
                        History history = ((Notification) content).getHistory();

                        // Entries with no history are kept; only those whose history is not a
                        // notification are dropped.
                        if (history != null) {
                            if (!history.isNotification()) {
                                iterator.remove();
                            }
                        }
                    }
                    // Counts entries in the copy of data that are not already in cachedData, after
                    // entries whose history is not a notification have been removed above.
                    int size = ListUtils.difference(pending, cachedData).size();

                    // Counts account offers still pending: status is none of Expired, Claimed or
                    // Unused, and the expiry date is after now.
                    QueryBuilder accountOffersQueryBuilder = getHelper().getDao(AccountOffer.class).queryBuilder();
                    Where accountOfferssWhere = accountOffersQueryBuilder.where();
                    accountOfferssWhere
                            .and(
                                    accountOfferssWhere.ne("status", AccountOffer.Status.Expired),
                                    accountOfferssWhere.ne("status", AccountOffer.Status.Claimed),
                                    accountOfferssWhere.ne("status", AccountOffer.Status.Unused),
                                    accountOfferssWhere.gt("dateExpired", Calendar.getInstance().getTime())
                            );

                    // Shop items count as pending when neither Expired nor Claimed and expiring
                    // after now; Unused is not excluded here.
                    QueryBuilder cliqqShopQueryBuilder = getHelper().getDao(AccountCliqqShopItem.class).queryBuilder();
                    Where accountCliqqShopWhere = cliqqShopQueryBuilder.where();
                    accountCliqqShopWhere
                            .and(
                                    accountCliqqShopWhere.ne("status", AccountCliqqShopItem.Status.Expired),
                                    accountCliqqShopWhere.ne("status", AccountCliqqShopItem.Status.Claimed),
                                    accountCliqqShopWhere.gt("dateExpired", Calendar.getInstance().getTime())
                            );

                    // countOf runs each query as a count, so no rows are loaded.
                    long size2 = accountOffersQueryBuilder.countOf() + cliqqShopQueryBuilder.countOf();
                    loge("Total pending offers: " + size2);
                    loge("Total notifs: " + size);

                    // intValueExact throws ArithmeticException when the offer count does not fit
                    // in an int, and the catch then yields 0. Example: 2 new notifications plus 3
                    // pending offers and 1 shop item gives 2 + 4 = 6.
                    BigDecimal bigDecimal = new BigDecimal(size2);
                    return size + bigDecimal.intValueExact();

                } catch (Exception e) {
                    // Any failure, from the database or the cast, gives 0, which sends
                    // onPostExecute to the unread-count fallback.
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // A positive count is cached under the notifications key and broadcast as the
                // badge; 0 falls back to counting unread notifications, so a badge of 0 is only
                // ever broadcast by that fallback.
                if (result > 0) {
                    CacheManager.put("notifications", String.valueOf(result));

                    // The badge receiver is reached through this action string; the from extra
                    // names this loader as the sender and notifications carries the count.
                    Intent intent = new Intent("com.soldevex.loyalty.Fragments.FragmentMainTabManager.ACTION_UPDATE_BADGE");
                    intent.putExtra("from", "notificationsLoader");
                    intent.putExtra("notifications", result);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else {
                    getUnreadNotification();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return super.filterData(data);
    }

    /**
     * Fallback badge count: unread history or news notifications, less those whose history is not
     * a notification. It caches and broadcasts the count as filterData's task does, but also when
     * the count is 0.
     */
    private void getUnreadNotification() {
        new AsyncTask<Void, Void, List<Notification>>() {
            protected List<Notification> doInBackground(Void... urls) {
                try {
                    QueryBuilder queryBuilder = getHelper()
                            .getDao(Notification.class)
                            .queryBuilder();

                    // Builds (type is history OR type is news) AND isRead is false; or() and the
                    // argument-free and() combine the clauses added on this same Where.
                    Where where = queryBuilder.where();

                    where
                            .or(
                                    where.eq("type", Notification.NotificationType.history),
                                    where.eq("type", Notification.NotificationType.news)
                            )
                            .and()
                            .eq("isRead", false);

                    List<Notification> objects = queryBuilder.query();
                    Iterator<Notification> iterator = objects.iterator();

                    while (iterator.hasNext()) {
                        Notification notification = iterator.next();
                        History history = notification.getHistory();

                        if (history != null) {
                            if (!history.isNotification()) {
                                iterator.remove();
                            }
                        }

                    }

                    // Sorting uses Notification's own ordering and does not change the count.
                    Collections.sort(objects);
                    return objects;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On any failure the task returns null, and onPostExecute then skips both the
                // cache and the broadcast, leaving the badge as it was.
                return null;
            }

            @Override
            protected void onCancelled(List<Notification> result) {
                System.out.print("cancel reading unread notif");
            }

            protected void onPostExecute(List<Notification> result) {
                super.onPostExecute(result);

                if (result != null) {
                    CacheManager.put("notifications", String.valueOf(result.size()));

                    Intent intent = new Intent("com.soldevex.loyalty.Fragments.FragmentMainTabManager.ACTION_UPDATE_BADGE");
                    intent.putExtra("from", "notificationsLoader");
                    intent.putExtra("notifications", result.size());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Dispatches on i: steps 1, 3 and 4 each send one request, while steps 5 and 6 save collected
     * replies and then send a notification request.
     */
    private void httpCall() {
        // Steps run in order from 1 to 6, each advancing i through nextCall once it finishes.
        // Step 2 only skips ahead, so the numbering stays as it is while it does nothing.
        // Once i passes 6 no case matches and the chain stops.
        // A new load cancels none of an earlier load's requests of steps 1, 3 and 4 (the catalogue
        // request is not among those it cancels, as the rewards tab shares its tag, and the account
        // offers requests carry no tag), so their replies and errors are left to no step.
        final int current = load;
        switch (i) {
            case 1:
                // The catalogue reply is written to the database off the main thread;
                // onPostExecute then moves on to step 2 on the main thread.
                CliqqAPI.getInstance(getContext()).getRewardsCatalog(getHelper(), new Response.Listener<OfferResponse>() {
                    @Override
                    public void onResponse(final OfferResponse response) {
                        // Replies of an earlier load return here, so they neither save data nor
                        // advance the current load's step.
                        if (current != load) return;
                        asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                if (response != null) {
                                    response.createOrUpdate(getHelper());
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                if (response != null) {
                                    nextCall();
                                } else {
                                    // This runs on the main thread, and the error handler
                                    // invokes nextCall from here.
                                    errorListener.onErrorResponse(new CliqqVolleyError(403, "Null response. This could be caused by a failed Gson parsing."));
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, error -> {
                    // An error from an earlier load is dropped; one from this load is reported
                    // and, through errorListener, skips ahead, so a failed catalogue does not stop
                    // the chain.
                    if (current == load) errorListener.onErrorResponse(error);
                });
                break;
            case 2:
                nextCall();
                break;
            case 3:
                // Same pattern as step 1 for the account rewards reply, which is saved directly
                // and not kept for step 5.
                CliqqAPI.getInstance(getContext()).getAccountRewards(new Response.Listener<AccountOfferResponse>() {
                    @Override
                    public void onResponse(final AccountOfferResponse response) {
                        if (current != load) return;
                        asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                if (response != null) {
                                    // A null response is reported through errorListener in
                                    // onPostExecute, which advances the step counter once.
                                    response.createOrUpdate(getHelper());
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                if (response != null) {
                                    nextCall();
                                } else {
                                    errorListener.onErrorResponse(new CliqqVolleyError(403, "Null response. This could be caused by a failed Gson parsing."));
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, error -> {
                    if (current == load) errorListener.onErrorResponse(error);
                });
                break;
            case 4:
                // The member's coupons, kept for step 5 to save with the offers: a coupon received as a gift needs its row.
                CliqqAPI.getInstance(getContext()).getAccountCoupons(response -> {
                    if (current != load) return;
                    offerResponses.add(response);
                    nextCall();
                }, error -> {
                    if (current == load) errorListener.onErrorResponse(error);
                });
                break;
            case 5:
                // Save reward offers, then fetch new notifications
                saveAccountOffers(offerResponses, new Response.Listener<ArrayList<Notification>>() {
                    @Override
                    public void onResponse(ArrayList<Notification> response) {
                        // The list is stored before contact names are resolved; resolvedContacts
                        // delivers it only after resolution calls back.
                        if (response != null) {
                            finalResponse = response;
                            ContactUtils.resolveContactNames(getHelper(), getContext(), resolvedContacts);
                        } else {
                            errorListener.onErrorResponse(new CliqqVolleyError(403, "Null response. This could be caused by a failed Gson parsing."));
                        }
                    }
                }, errorListener);
                break;
            case 6:
                // Save cliqqshop offers, then fetch new notifications
                saveCliqqShopOffers(cliqqShopResponses, new Response.Listener<ArrayList<Notification>>() {
                    @Override
                    public void onResponse(ArrayList<Notification> response) {
                        if (response != null) {
                            finalResponse = response;
                            ContactUtils.resolveContactNames(getHelper(), getContext(), resolvedContacts);
                        } else {
                            errorListener.onErrorResponse(new CliqqVolleyError(403, "Null response. This could be caused by a failed Gson parsing."));
                        }
                    }
                }, errorListener);
                break;
        }
    }

    /**
     * Reports each error to the handler, when one is set, and to Crashlytics, then skips to the
     * next step.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (handler != null) {
                handler.handleError(error);
            }
            crashlytics.recordException(error);

            // Example: a failed step 1 raises i to 2, step 2 raises it to 3 and the account
            // rewards request goes out. An error while i is 6 makes it 7, httpCall then does
            // nothing, and later errors no longer raise i.
            if (i < 7) {
                nextCall();
            }
        }
    };

    /**
     * Because i only increases between forced loads, each step's case runs at most once per load.
     */
    private void nextCall() {
        i++;
        httpCall();
    }

    /**
     * Writes each collected coupon reply on a background thread, then on the main thread sends a
     * new-notification request and records it so stopNotificationRequests can stop it later.
     */
    private void saveAccountOffers(final ArrayList<AccountOfferResponse> responses, final Response.Listener<ArrayList<Notification>> listener, final Response.ErrorListener errorListener) {
        // An unfinished earlier task is cancelled before the shared reference is replaced, so it
        // can no longer be reached once overwritten.
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            asyncTask.cancel(true);
        }

        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                DatabaseHelper helper = getHelper();
                for (AccountOfferResponse response : responses) {
                    response.createOrUpdate(helper);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                getAllNotificationsRequests.add(CliqqAPI.getInstance(getContext()).getAllNewNotificationsRequest(
                        getHelper(),
                        listener,
                        errorListener,
                        getContext()
                ));

                // Step 6 starts as soon as the first notification request has been sent, not when
                // it answers. Both notification requests can therefore be in flight together.
                nextCall();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same as saveAccountOffers for shop item replies, except it does not call nextCall, so the
     * chain's success path ends here with i at 6.
     */
    private void saveCliqqShopOffers(final ArrayList<AccountCliqqShopResponse> responses, final Response.Listener<ArrayList<Notification>> listener, final Response.ErrorListener errorListener) {
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            asyncTask.cancel(true);
        }

        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                DatabaseHelper helper = getHelper();
                for (AccountCliqqShopResponse response : responses) {
                    response.createOrUpdate(helper);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                getAllNotificationsRequests.add(CliqqAPI.getInstance(getContext()).getAllNewNotificationsRequest(
                        getHelper(),
                        listener,
                        errorListener,
                        getContext()
                ));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callback for contact name resolution. It ignores the contact list it receives and delivers
     * finalResponse, which holds the list stored before resolution started or a later one.
     */
    private final Response.Listener<ArrayList<Contact>> resolvedContacts = new Response.Listener<ArrayList<Contact>>() {

        @Override
        public void onResponse(ArrayList<Contact> response) {
            deliverResult(finalResponse);
        }

    };


    /**
     * Logs at error level, tagged with the runtime class's simple name.
     */
    private void loge(String log) {
        Log.e(this.getClass().getSimpleName(), log);
    }

    /**
     * Registers a new Receiver for ACTION_REFRESH on the given local broadcast manager and keeps
     * it in the inherited receiver field.
     */
    @Override
    public void registerReceivers(LocalBroadcastManager localBroadcastManager) {
        receiver = new Receiver();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REFRESH);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * Inner class, so each receiver holds its loader; every ACTION_REFRESH broadcast calls
     * forceLoad, which reaches onForceLoad and restarts the chain from step 1.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            forceLoad();
        }

    }

}
