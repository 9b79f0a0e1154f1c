/*
 * Fetches one page of money-transfer request history, saves each entry as a History row with a
 * matching Notification, and passes the saved rows to the listener. The constructor issues the
 * request; the AsyncResponseListener's work method handles the reply and writes the saved count to
 * the cache, and onFinished delivers the list.
 */
package com.soldevex.loyalty.tools.httprequest;

import android.content.Context;

import com.android.volley.Response;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Notification;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.response.AsyncResponseListener;
import com.soldevex.loyalty.tools.httprequest.response.TransferMoneyRequestHistoryResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GetAllWalletHistoryRequest {

    /**
     * Page size is fixed at 10, so offset counts pages: offset 2 requests items starting at 20.
     */
    public GetAllWalletHistoryRequest(final DatabaseHelper helper, int offset, final Response.Listener<ArrayList<History>> listener, Response.ErrorListener errorListener, Context context) {
        final ArrayList<History> allWalletHistory = new ArrayList<>();

        AsyncResponseListener<TransferMoneyRequestHistoryResponse, ArrayList<History>> responseListener =
                new AsyncResponseListener<TransferMoneyRequestHistoryResponse, ArrayList<History>>() {
                    @Override
                    public ArrayList<History> work(TransferMoneyRequestHistoryResponse response) {
                        // Each element is converted on its own; one that throws is printed and
                        // left out, so the list can be shorter than the page.
                        for (TransferMoneyRequestHistoryResponse.TransferMoneyRequestHistoryResponseElement trfMrhre :
                                response.data.moneyTransferRequests) {
                            try {
                                History history = trfMrhre.createOrUpdate(helper);
                                convertHistoryToNotif(helper, history);
                                allWalletHistory.add(history);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Caches the number of entries saved from this page as a string under
                        // transfer_money_count; for example, 7 of 10 saved stores "7".
                        CacheManager.put("transfer_money_count", String.valueOf(allWalletHistory.size()));
                        return allWalletHistory;
                    }

                    @Override
                    public void onFinished(ArrayList<History> result) {
                        listener.onResponse(result);
                    }
                };
        CliqqAPI.getInstance(context).getTransferMoneyRequestsHistory(10, offset * 10, responseListener, errorListener);
    }

    /**
     * Creates or updates the Notification for this history and refreshes the linked history and
     * both contacts from the database; any failure is printed and doesn't stop the rest of the
     * page.
     */
    private void convertHistoryToNotif(DatabaseHelper helper, History history) {
        try {
            Dao<History, Integer> historyDao = helper.getDao(History.class);
            Dao<Notification, String> notificationDao = helper.getDao(Notification.class);
            Dao<Contact, Integer> contactDao = helper.getDao(Contact.class);
            List<History> historyList = historyDao.queryForAll();
            Notification notification = Notification.createOrUpdate(history, notificationDao);
            historyDao.refresh(notification == null ? null : notification.getHistory());
            Contact recipient = notification == null ? null : notification.getHistory().getRecipient();
            if (recipient != null) {
                contactDao.refresh(recipient);
            }
            Contact sender = notification == null ? null : notification.getHistory().getSender();
            if (sender != null) {
                contactDao.refresh(sender);
            }
            List<Notification> notificationList = notificationDao.queryForAll();
            Collections.sort(notificationList);
            Collections.sort(historyList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
