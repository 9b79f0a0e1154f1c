/*
 * Collects a user's notifications by running a fixed chain of loyalty API requests one at a time,
 * saving each reply, then merging them into the local ORMLite database and building a sorted
 * Notification list for the listener. The constructor starts the chain at step 1 on a background
 * thread, and httpCall dispatches on callIndex. The reply handlers and the shared error listener
 * call nextCall, which bumps the index and dispatches again, until step 9 or a wallet-step error
 * calls finish(). Replies wait in historyResponses, giftHistoryResponse and newsResponse until
 * finish() persists them, turns History and News rows into notifications, and clears the fields.
 * setIsAlive(false) stops results from being stored or delivered.
 */
package com.soldevex.loyalty.tools.httprequest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.News;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.Notification;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.tools.httprequest.response.NewsResponse;
import com.soldevex.loyalty.tools.httprequest.response.history.GiftHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.history.PointHistoryResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetAllNotificationsRequest {

    /**
     * Shared across instances; every failed request in the chain is recorded here before the chain
     * moves on or ends.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Nulled once finish() delivers or is cancelled; steps 8 and 9 also pass it to the wallet
     * token check.
     */
    private DatabaseHelper helper;
    private Response.Listener<ArrayList<Notification>> listener;
    /**
     * Told only about failures in the wallet steps 8 and 9; failures in earlier steps are recorded
     * and skipped without reaching it.
     */
    private final Response.ErrorListener eListener;
    private final Context context;
    /**
     * Current step of the chain, 1 to 9; httpCall switches on it and nextCall increments it.
     */
    private int callIndex;
    @SuppressLint("StaticFieldLeak")
    private ArrayList<Notification> result;
    /**
     * One entry for each point-history step (1, 2, 4, 5) that answered, in arrival order; finish()
     * persists them all.
     */
    private ArrayList<PointHistoryResponse> historyResponses;
    private GiftHistoryResponse giftHistoryResponse;
    private NewsResponse newsResponse;
    /**
     * Cleared through setIsAlive; each async step re-checks it before storing a reply or
     * delivering the result.
     */
    private boolean isAlive = true;

    /**
     * Shared failure handler for steps 1 to 7: the failed request is recorded and skipped, so one
     * failing endpoint doesn't stop the rest, and finish() later persists only the replies that
     * arrived.
     */
    private final Response.ErrorListener error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            crashlytics.recordException(error);
            nextCall();
        }
    };

    @SuppressLint("StaticFieldLeak")
    public GetAllNotificationsRequest(DatabaseHelper helper, Response.Listener<ArrayList<Notification>> listener, Response.ErrorListener errorListener, Context context) {
        this.helper = helper;
        this.listener = listener;
        this.eListener = errorListener;
        this.context = context;
        this.result = new ArrayList<>();
        this.historyResponses = new ArrayList<>();
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (isAlive) {
                    // Set here so every chain begins with step 1, the earning brand points
                    // request.
                    callIndex = 1;
                    httpCall();
                }
                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Final step: on a pool thread it saves the collected replies, builds notifications from every
     * History flagged as a notification and every News row, sorts them, and on the main thread
     * hands them to the listener. Returns at once when isAlive is false.
     */
    private void finish() {
        if (!isAlive) return;
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, ArrayList<Notification>> asyncTask = new AsyncTask<Void, Void, ArrayList<Notification>>() {
            @Override
            protected ArrayList<Notification> doInBackground(Void... voids) {
                // Re-checked because setIsAlive may have been called between scheduling this task
                // and running it.
                if (!isAlive) return result;
                try {
                    Dao<Offer, Integer> offersDao = helper.getDao(Offer.class);
                    Dao<History, String> historyDao = helper.getDao(History.class);
                    Dao<News, String> newsDao = helper.getDao(News.class);
                    Dao<AccountOffer, String> accountOfferDao = helper.getDao(AccountOffer.class);
                    Dao<Notification, String> notificationDao = helper.getDao(Notification.class);
                    Dao<Contact, String> countactDao = helper.getDao(Contact.class);
                    // Replies are persisted before the queries below so the freshly fetched rows
                    // are included in the notifications built from the database.
                    if (historyResponses != null) {
                        for (PointHistoryResponse r : historyResponses) {
                            r.createOrUpdate(historyDao, countactDao);
                        }
                    }
                    if (giftHistoryResponse != null) {
                        // Gift replies are stored with the received_gifts history type.
                        giftHistoryResponse.createOrUpdate(historyDao, countactDao, accountOfferDao, null, History.HistoryType.received_gifts);
                    }
                    if (newsResponse != null) {
                        newsResponse.createOrUpdate(newsDao);
                    }
                    // Notifications come from every stored History row, so rows saved by earlier
                    // runs also produce notifications.
                    List<History> historyList = historyDao.queryForAll();
                    // onPostExecute and onCancelled null this field, so a later run starts a fresh
                    // list here.
                    if (result == null) result = new ArrayList<>();
                    for (History h : historyList) {
                        if (h.isNotification()) {
                            Notification notification = Notification.createOrUpdate(h, notificationDao);
                            if (notification != null) {
                                result.add(notification);
                            }
                            // The refreshes reload the linked history, its account offer and
                            // offer, and both contacts from the database so the notification's
                            // linked objects have their columns loaded.
                            historyDao.refresh(notification == null ? null : notification.getHistory());
                            AccountOffer accountOffer = notification == null ? null : notification.getHistory().getAccountOffer();
                            if (accountOffer != null) {
                                accountOfferDao.refresh(accountOffer);
                                offersDao.refresh(accountOffer.getOffer());
                            }
                            Contact recipient = notification == null ? null : notification.getHistory().getRecipient();
                            if (recipient != null) {
                                countactDao.refresh(recipient);
                            }
                            Contact sender = notification == null ? null : notification.getHistory().getSender();
                            if (sender != null) {
                                countactDao.refresh(sender);
                            }
                        }
                    }
                    // Every stored News row becomes a notification as well, including news saved
                    // by earlier runs.
                    List<News> newsList = newsDao.queryForAll();
                    for (News n : newsList) {
                        Notification notification = Notification.createOrUpdate(n, notificationDao);
                        if (notification != null) {
                            result.add(notification);
                        }
                        newsDao.refresh(notification == null ? null : notification.getNews());
                    }
                    // Order comes from Notification's own comparison, so history and news entries
                    // end up mixed in one sorted list.
                    Collections.sort(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<Notification> notifications) {
                // Delivered only while still alive; the fields are then dropped so this instance
                // keeps no database helper, listener or replies after completion.
                if (isAlive && listener != null)
                    listener.onResponse(notifications);
                helper = null;
                listener = null;
                historyResponses = null;
                result = null;
                newsResponse = null;
            }

            @Override
            protected void onCancelled(ArrayList<Notification> notifications) {
                super.onCancelled(notifications);
                helper = null;
                listener = null;
                historyResponses = null;
                result = null;
                newsResponse = null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Runs the requests one after another; each step advances to the next via nextCall().
    private void httpCall() {
        CliqqAPI api = CliqqAPI.getInstance(context);
        Response.Listener<PointHistoryResponse> pointListener;
        // Step order: 1 earning brand points, 2 received points, 3 no request, 4 received brand
        // points, 5 earning points, 6 received gifts, 7 news, 8 wallet history, 9 wallet
        // transactions followed by finish().
        switch (callIndex) {
            case 1:
                pointListener = new Response.Listener<PointHistoryResponse>() {
                    @Override
                    public void onResponse(final PointHistoryResponse response) {
                        // The reply is stored on a pool thread and nextCall runs from
                        // onPostExecute, so the next request is issued only after the append
                        // completes. nextCall runs even when not alive, so the chain keeps going
                        // and only the storing is skipped.
                        @SuppressLint("StaticFieldLeak")
                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                if (isAlive) {
                                    if (historyResponses == null)
                                        historyResponses = new ArrayList<>();
                                    historyResponses.add(response);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                nextCall();
                            }
                        };
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };
                api.getEarningNewBrandPointsRequest(0, 0, pointListener, error);
                break;
            case 2:
                pointListener = new Response.Listener<PointHistoryResponse>() {
                    @Override
                    public void onResponse(final PointHistoryResponse response) {
                        @SuppressLint("StaticFieldLeak")
                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                if (isAlive) {
                                    if (historyResponses == null)
                                        historyResponses = new ArrayList<>();
                                    historyResponses.add(response);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                nextCall();
                            }
                        };
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };
                api.getReceivedPointsRequest(0, 0, pointListener, error);
                break;
            case 3:
                // Step 3 issues no request and goes straight to step 4.
                nextCall();
                break;
            case 4:
                pointListener = new Response.Listener<PointHistoryResponse>() {
                    @Override
                    public void onResponse(final PointHistoryResponse response) {
                        @SuppressLint("StaticFieldLeak")
                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                if (isAlive) {
                                    if (historyResponses == null)
                                        historyResponses = new ArrayList<>();
                                    historyResponses.add(response);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                nextCall();
                            }
                        };
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };
                api.getReceivedBrandPointsRequest(0, 0, pointListener, error);
                break;
            case 5:
                pointListener = new Response.Listener<PointHistoryResponse>() {
                    @Override
                    public void onResponse(final PointHistoryResponse response) {
                        @SuppressLint("StaticFieldLeak")
                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                if (isAlive) {
                                    if (historyResponses == null)
                                        historyResponses = new ArrayList<>();
                                    historyResponses.add(response);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                nextCall();
                            }
                        };
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };
                api.getEarningNewPointsRequest(0, 0, pointListener, error);
                break;
            case 6:
                api.getReceivedGiftsHistoryRequest(0, 0, new Response.Listener<GiftHistoryResponse>() {
                    @Override
                    public void onResponse(final GiftHistoryResponse response) {
                        @SuppressLint("StaticFieldLeak")
                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                if (isAlive) {
                                    // A single field, so only the latest gift reply is kept.
                                    giftHistoryResponse = response;
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                nextCall();
                            }
                        };
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, error);
                break;
            case 7:
                api.getNews(new Response.Listener<NewsResponse>() {
                    @Override
                    public void onResponse(final NewsResponse response) {
                        @SuppressLint("StaticFieldLeak")
                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                if (isAlive)
                                    newsResponse = response;
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                nextCall();
                            }
                        };
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, error);
                break;
            case 8:
                // The wallet steps run only when WalletCredentialsII.hasRopcToken reports true for
                // this helper; otherwise the chain skips ahead.
                if (WalletCredentialsII.hasRopcToken(helper)) {
                    api.getWalletHistory(helper, 0, new Response.Listener<ArrayList<History>>() {
                        @Override
                        public void onResponse(final ArrayList<History> histories) {
                            @SuppressLint("StaticFieldLeak")
                            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // Unlike steps 1 to 7, this advances only while alive, so
                                    // clearing isAlive here ends the chain without calling
                                    // finish().
                                    if (isAlive)
                                        nextCall();
                                    return null;
                                }
                            };
                            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A wallet history failure is forwarded to the caller and ends the
                            // chain early through finish(), skipping step 9; finish() still
                            // delivers what was gathered.
                            crashlytics.recordException(error);
                            if (eListener != null)
                                eListener.onErrorResponse(error);
                            finish();
                        }
                    }, context);
                    break;
                } else {
                    nextCall();
                }
                break;
            case 9:
                if (WalletCredentialsII.hasRopcToken(helper)) {
                    // Fetches the first page of wallet transactions (offset 0, so items from 0 in
                    // pages of 10) and saves them as History rows; finish() then builds the
                    // notifications from the database.
                    new GetAllWalletTransactions(helper, 0, new Response.Listener<ArrayList<History>>() {
                        @Override
                        public void onResponse(final ArrayList<History> allWalletHistory) {
                            @SuppressLint("StaticFieldLeak")
                            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    if (isAlive)
                                        finish();
                                    return null;
                                }
                            };
                            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            crashlytics.recordException(error);
                            if (eListener != null)
                                eListener.onErrorResponse(error);
                            finish();
                        }
                    }, context);
                    break;
                } else {
                    // Without a token the chain ends here with finish().
                    finish();
                }
                break;
        }
    }

    /**
     * Advances synchronously on the calling thread; for example, from step 7 it sets callIndex to
     * 8 and dispatches the wallet history request.
     */
    private void nextCall() {
        callIndex++;
        httpCall();
    }

    /**
     * Setting false stops later replies from being stored and finish() from delivering; requests
     * already sent keep running.
     */
    public void setIsAlive(boolean isAlive) {
        this.isAlive = isAlive;
    }
}
