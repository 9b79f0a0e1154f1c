/*
 * Gathers the account's loyalty history by firing twelve service requests at once and merging the
 * replies into one list of History rows after all twelve have answered or failed. Each success
 * callback stores its reply in a field or in the point list, then bumps the shared static counter
 * apiCtr; the shared error listener bumps it too. Whichever callback brings the counter to 12
 * resets it to 0 and calls finish. finish writes every reply through the ORMLite DAOs on a
 * background thread and hands the combined list to the listener on the main thread.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards.history;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.WifiTopupHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.history.GiftHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.history.PointHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.history.StampsAndRaffleHistoryResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;

/**
 * A single request to collate all necessary history data, parse and combine it into a single list.
 * */
public class GetLoyaltyHistoryRequest {

    /**
     * Static and shared by all instances; only the error listener uses it, to report each failed
     * request.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Page size passed to every one of the twelve requests.
     */
    private static final int LIMIT = 30;

    private final DatabaseHelper helper;

    private final Response.ErrorListener error;

    private final Response.Listener<ArrayList<History>> listener;

    /**
     * When true, each request's offset is the number of History rows of its type already stored,
     * so the fetch continues past what is saved; when false, every offset is 0.
     */
    private boolean queryOffset;

    private final CliqqAPI api;

    /**
     * counter
     * */
    public static int apiCtr = 0;

    /**
     * Replies from the eight point-history requests, in arrival order; finish merges them in that
     * order.
     */
    private final ArrayList<PointHistoryResponse> pointHistoryResponses;

    // Received Gift
    private GiftHistoryResponse receivedGift;
    // Sent Gift
    private GiftHistoryResponse sentGift;
    // stamps and Raffle
    private StampsAndRaffleHistoryResponse receivedStampsAndRaffles;
    // topup History response
    private WifiTopupHistoryResponse topupHistoryResponse;

    public GetLoyaltyHistoryRequest(boolean queryOffset, DatabaseHelper helper, Response.Listener<ArrayList<History>> listener, Context context) {

        // A failure still counts toward the 12 replies, so one failed request does not stop the
        // combined list from being delivered.
        this.error = (VolleyError error) -> {
            apiCtr++;
            if (apiCtr >= 12) {
                apiCtr = 0;
                finish();
            }
            crashlytics.recordException(error);
        };

        this.helper = helper;

        this.listener = listener;

        this.queryOffset = queryOffset;

        api = CliqqAPI.getInstance(context);

        pointHistoryResponses = new ArrayList<>();

        // Runs last because parallelHttpCall needs api, helper, error and the list set above. If
        // apiCtr is nonzero, for example 5 from another instance's unfinished batch, this instance
        // sends nothing and its listener is never called.
        if (apiCtr == 0) {
            parallelHttpCall();
        }
    }

    /**
     * Looks up the four DAOs on the calling thread, then merges in the background; if a DAO lookup
     * throws, the stack trace is printed and the listener is never called.
     */
    private void finish() {
        try {
            final Dao<History, String> dao = helper.getDao(History.class);
            final Dao<Contact, String> contactsDao = helper.getDao(Contact.class);
            final Dao<AccountOffer, String> accountsOfferDao = helper.getDao(AccountOffer.class);
            final Dao<Offer, String> offersDao = helper.getDao(Offer.class);

            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            new AsyncTask<Object, Object, ArrayList<History>>() {
                @Override
                protected ArrayList<History> doInBackground(Object... params) {

                    final ArrayList<History> list = new ArrayList<>();

                    try {
                        // Each createOrUpdate is given the DAOs, and the History rows it returns
                        // are appended: point replies first, then sent gifts, received gifts,
                        // stamps and raffles, and top-ups.
                        for (PointHistoryResponse response : pointHistoryResponses) {
                            list.addAll(
                                    response.createOrUpdate(dao, contactsDao));
                        }

                        // This field stays null when its request failed, so that group is skipped.
                        if (sentGift != null) {
                            list.addAll(sentGift.createOrUpdate(
                                    dao, contactsDao, accountsOfferDao, offersDao, History.HistoryType.sent_gifts));
                        }

                        if (receivedGift != null) {
                            list.addAll(receivedGift.createOrUpdate(
                                    dao, contactsDao, accountsOfferDao, offersDao, History.HistoryType.received_gifts));
                        }

                        if (receivedStampsAndRaffles != null) {
                            list.addAll(receivedStampsAndRaffles.createOrUpdate(dao));
                        }

                        if (topupHistoryResponse != null) {
                            list.addAll(topupHistoryResponse
                                    .createOrUpdate(helper));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return list;
                }

                @Override
                protected void onPostExecute(ArrayList<History> histories) {
                    // Runs on the main thread, so the listener can touch views directly.
                    listener.onResponse(histories);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the stored History rows whose type column equals the given type; for example, 45
     * stored sent_points rows give offset 45. It returns 0 when queryOffset is false or the query
     * throws, which restarts from the first page.
     */
    private int getOffset(History.HistoryType type) {
        if (queryOffset) {
            try {
                final QueryBuilder<History, ?> queryBuilder = helper.getDao(History.class).queryBuilder();
                queryBuilder.where().eq("type", type);
                return queryBuilder.query().size();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Starts all 12 requests at once; 12 is the total each callback checks for before calling
     * finish().
     */
    private void parallelHttpCall() {
        // Every callback repeats the same counting step; adding or removing a request means
        // changing every 12 in this class.
        api.getReceivedPointsRequest(LIMIT, getOffset(History.HistoryType.received_points),
                response -> {
                    // All point replies go into one list, so the eight point callbacks add to it
                    // rather than assign.
                    pointHistoryResponses.add(response);

                    // The callback that reaches 12 resets the counter before calling finish, so a
                    // later instance can start a new batch.
                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        api.getReceivedBrandPointsRequest(LIMIT, getOffset(History.HistoryType.received_brand_points),
                response -> {
                    pointHistoryResponses.add(response);

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        api.getSentPointsRequest(LIMIT, getOffset(History.HistoryType.sent_points),
                response -> {
                    pointHistoryResponses.add(response);

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        api.getSentBrandPointsRequest(LIMIT, getOffset(History.HistoryType.sent_brand_points),
                response -> {
                    pointHistoryResponses.add(response);

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        api.getEarningNewPointsRequest(LIMIT, getOffset(History.HistoryType.earned_points),
                response -> {
                    pointHistoryResponses.add(response);

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        api.getEarningNewBrandPointsRequest(LIMIT, getOffset(History.HistoryType.earned_brand_points),
                response -> {
                    pointHistoryResponses.add(response);

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        api.getSpentPointsRequest(LIMIT, getOffset(History.HistoryType.spent_points),
                response -> {
                    pointHistoryResponses.add(response);

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        api.getSpentBrandPointsRequest(LIMIT, getOffset(History.HistoryType.spent_brand_points),
                response -> {
                    pointHistoryResponses.add(response);

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        api.getReceivedGiftsHistoryRequest(LIMIT, getOffset(History.HistoryType.received_gifts),
                response -> {
                    // Gift, stamp and top-up replies each have their own field, and finish reads
                    // them by type.
                    this.receivedGift = response;

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        api.getSentGiftsHistoryRequest(LIMIT, getOffset(History.HistoryType.sent_gifts),
                response -> {
                    this.sentGift = response;

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        // Unlike the others, this request is handed the helper and the queryOffset flag itself
        // instead of an offset from getOffset.
        api.getReceivedStampsAndRaffleRequest(helper, LIMIT, queryOffset,
                response -> {
                    this.receivedStampsAndRaffles = response;

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
        // The order the requests are sent in does not set the merge order: finish fixes the order
        // of the groups, while point replies keep arrival order.
        api.getTopUpHistory(LIMIT, getOffset(History.HistoryType.topup_history),
                response -> {
                    this.topupHistoryResponse = response;

                    apiCtr++;
                    if (apiCtr >= 12) {
                        apiCtr = 0;
                        finish();
                    }
                }, error);
    }
}
