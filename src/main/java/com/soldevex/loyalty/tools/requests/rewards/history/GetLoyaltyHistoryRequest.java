/*
 * Collects the user's loyalty history by running eleven requests through CliqqAPI one after
 * another, then saving and returning the merged results. The constructor starts the chain, and
 * each success or error callback calls nextCall, which advances the step counter i and issues the
 * next request from httpCall; a new request therefore starts only from the previous one's
 * callback. Point responses gather in pointHistoryResponses, while the gift and top-up responses
 * go into their own fields. At step 12, finish hands everything to an AsyncTask that writes it
 * through ORMLite DAOs and passes the combined list to the listener in onPostExecute.
 */
package com.soldevex.loyalty.tools.requests.rewards.history;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.response.WifiTopupHistoryResponse;
import com.soldevex.loyalty.tools.requests.response.history.GiftHistoryResponse;
import com.soldevex.loyalty.tools.requests.response.history.PointHistoryResponse;

import java.util.ArrayList;
import java.util.List;

public class GetLoyaltyHistoryRequest {

    /**
     * Page size sent with each of the eleven requests.
     */
    private static final int LIMIT = 30;
    private final DatabaseHelper helper;
    private final Response.Listener<ArrayList<History>> listener;
    private final CliqqAPI api;
    private final ArrayList<PointHistoryResponse> pointHistoryResponses;
    /**
     * When true, each request starts after the rows already stored for its history type; when
     * false, every request starts at offset 0.
     */
    private boolean queryOffset;
    private WifiTopupHistoryResponse topupHistoryResponse;
    private GiftHistoryResponse sentGift, receivedGift;
    /**
     * Step counter for httpCall: values 1 to 11 select a request, 12 runs finish, and larger
     * values match no case, so nothing happens.
     */
    private int i;

    public GetLoyaltyHistoryRequest(boolean queryOffset, DatabaseHelper helper, Response.Listener<ArrayList<History>> listener, Context context) {

        this.helper = helper;
        this.listener = listener;
        this.queryOffset = queryOffset;

        api = CliqqAPI.getInstance(context);
        pointHistoryResponses = new ArrayList<>();
        // Starting at 1 makes the first httpCall issue the received points request.
        i = 1;

        // The first request is sent from the constructor, so creating the object is enough to run
        // the whole chain and, if it reaches the end, call the listener.
        httpCall();
    }

    /**
     * Uses the number of stored History rows of the given type as the server offset. For example,
     * 45 stored received_points rows give offset 45, so with LIMIT 30 the server is asked for
     * items 45 to 74. Any database exception is printed and the offset stays 0.
     */
    private int getOffset(History.HistoryType type){
        int offset = 0;

        if(queryOffset){
            try {
                Dao<History, Integer> countDao = helper.getDao(History.class);
                QueryBuilder<History, Integer> queryBuilder =
                        countDao.queryBuilder();

                queryBuilder.where().eq("type", type);

                List<History> histories = queryBuilder.query();

                // All matching rows are loaded, but only their count is used.
                offset = histories.size();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return offset;
    }

    /**
     * Shared by all eleven steps: a failed step is skipped, not retried, so the chain still
     * reaches finish and that step's data is simply absent; the error is then reported to
     * Crashlytics.
     */
    private final Response.ErrorListener error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            nextCall();
            Crashlytics.logException(error);
        }
    };

    private void httpCall() {
        try {

            // Each case pairs its API call with the matching HistoryType for getOffset. Adding a
            // step means adding a case and moving finish to the new last number.
            switch (i) {

                case 1:
                    api.getReceivedPointsRequest(LIMIT, getOffset(History.HistoryType.received_points),
                            new Response.Listener<PointHistoryResponse>() {
                                @Override
                                public void onResponse(PointHistoryResponse response) {
                                    nextCall();
                                    pointHistoryResponses.add(response);
                                }
                            }, error);
                    break;
                case 2:
                    api.getReceivedBrandPointsRequest(LIMIT, getOffset(History.HistoryType.received_brand_points),
                            new Response.Listener<PointHistoryResponse>() {
                                @Override
                                public void onResponse(PointHistoryResponse response) {
                                    nextCall();
                                    pointHistoryResponses.add(response);
                                }
                            }, error);
                    break;
                case 3:

                    api.getSentPointsRequest(LIMIT, getOffset(History.HistoryType.sent_points),
                            new Response.Listener<PointHistoryResponse>() {
                                @Override
                                public void onResponse(PointHistoryResponse response) {
                                    nextCall();
                                    pointHistoryResponses.add(response);
                                }
                            }, error);

                    break;
                case 4:
                    api.getSentBrandPointsRequest(LIMIT, getOffset(History.HistoryType.sent_brand_points),
                            new Response.Listener<PointHistoryResponse>() {
                                @Override
                                public void onResponse(PointHistoryResponse response) {
                                    nextCall();
                                    pointHistoryResponses.add(response);
                                }
                            }, error);

                    break;
                case 5:

                    api.getEarningNewPointsRequest(LIMIT, getOffset(History.HistoryType.earned_points),
                            new Response.Listener<PointHistoryResponse>() {
                                @Override
                                public void onResponse(PointHistoryResponse response) {
                                    nextCall();
                                    pointHistoryResponses.add(response);
                                }
                            }, error);
                    break;

                case 6:

                    api.getEarningNewBrandPointsRequest(LIMIT, getOffset(History.HistoryType.earned_brand_points),
                            new Response.Listener<PointHistoryResponse>() {
                                @Override
                                public void onResponse(PointHistoryResponse response) {
                                    nextCall();
                                    pointHistoryResponses.add(response);
                                }
                            }, error);
                    break;

                case 7:

                    api.getSpentPointsRequest(LIMIT, getOffset(History.HistoryType.spent_points),
                            new Response.Listener<PointHistoryResponse>() {
                                @Override
                                public void onResponse(PointHistoryResponse response) {
                                    nextCall();
                                    pointHistoryResponses.add(response);
                                }
                            }, error);
                    break;

                case 8:

                    api.getSpentBrandPointsRequest(LIMIT, getOffset(History.HistoryType.spent_brand_points),
                            new Response.Listener<PointHistoryResponse>() {
                                @Override
                                public void onResponse(PointHistoryResponse response) {
                                    nextCall();
                                    pointHistoryResponses.add(response);
                                }
                            }, error);
                    break;

                case 9:

                    // Steps 9 to 11 keep their single response in a field instead of the list; the
                    // field stays null if its step failed.
                    api.getReceivedGiftsHistoryRequest(LIMIT, getOffset(History.HistoryType.received_gifts),
                            new Response.Listener<GiftHistoryResponse>() {
                                @Override
                                public void onResponse(GiftHistoryResponse response) {
                                    // The response is stored before nextCall, so the field is
                                    // already set when the following step begins.
                                    receivedGift = response;
                                    nextCall();
                                }
                            }, error);
                    break;

                case 10:

                    api.getSentGiftsHistoryRequest(LIMIT, getOffset(History.HistoryType.sent_gifts),
                            new Response.Listener<GiftHistoryResponse>() {
                                @Override
                                public void onResponse(GiftHistoryResponse response) {
                                    sentGift = response;
                                    nextCall();
                                }
                            }, error);
                    break;

                case 11:

                    api.getTopUpHistory(LIMIT, getOffset(History.HistoryType.topup_history),new Response.Listener<WifiTopupHistoryResponse>() {
                        @Override
                        public void onResponse(WifiTopupHistoryResponse response) {
                            topupHistoryResponse = response;
                            nextCall();
                        }
                    },error);

                    break;

                case 12:
                    // Reached only after each of steps 1 to 11 has ended in a success or error
                    // callback.
                    finish();
                    break;

            }
        } catch (Exception e) {
            // An exception while issuing a request is printed, and no nextCall follows, so the
            // chain stops there and finish is not reached.
            e.printStackTrace();
        }

    }

    private void nextCall() {
        ++i;
        httpCall();
    }


    /**
     * Looks up the four DAOs on the calling thread; doInBackground then does the writes, and
     * onPostExecute delivers the result.
     */
    private void finish() {

        try {

            final Dao<History, String> dao = helper.getDao(History.class);
            final Dao<Contact, String> contactsDao = helper.getDao(Contact.class);
            final Dao<AccountOffer, String> accountsOfferDao = helper.getDao(AccountOffer.class);
            final Dao<Offer, String> offersDao = helper.getDao(Offer.class);


            AsyncTask<Object, Object, ArrayList<History>> task = new AsyncTask<Object, Object, ArrayList<History>>() {
                @Override
                protected void onPostExecute(ArrayList<History> result) {

                    // The result contains whatever histories were saved; if a save step throws, it
                    // holds only the rows added before the exception.
                    listener.onResponse(result);

                }

                @Override
                protected ArrayList<History> doInBackground(Object... params) {

                    ArrayList<History> result = new ArrayList<>();

                    try {

                        ArrayList<History> histories;
                        // Each point response saves its rows through the History and Contact DAOs
                        // and returns them, and the returned rows are appended to result.
                        for (PointHistoryResponse h : pointHistoryResponses) {
                            histories = h.createOrUpdate(dao, contactsDao);
                            result.addAll(histories);
                        }

                        // These null checks cover steps whose request failed; the point list needs
                        // no check because failed steps add nothing to it.
                        if(topupHistoryResponse!=null) {
                            histories = topupHistoryResponse.createOrUpdate(helper);
                            result.addAll(histories);
                        }

                        if(sentGift!=null){
                            // The same GiftHistoryResponse method serves both gift fields, and the
                            // HistoryType argument is what distinguishes the two calls.
                            histories = sentGift.createOrUpdate(dao, contactsDao, accountsOfferDao, offersDao, History.HistoryType.sent_gifts);
                            result.addAll(histories);
                        }

                        if(receivedGift!=null){
                            histories = receivedGift.createOrUpdate(dao, contactsDao, accountsOfferDao, offersDao, History.HistoryType.received_gifts);
                            result.addAll(histories);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }
            };

            // From API level 11 on, executeOnExecutor runs the task on the shared thread pool
            // instead of the default serial executor; earlier levels only offer execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();

        } catch (Exception e) {
            // A failure while looking up a DAO lands here, and then the listener is not called.
            e.printStackTrace();
        }
    }

}
