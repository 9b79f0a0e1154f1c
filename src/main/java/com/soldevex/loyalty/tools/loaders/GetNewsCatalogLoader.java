/*
 * Loads news items for display. onStartLoading delivers any cached data, then forces a load.
 * onForceLoad cancels pending news requests and requests news. A non-null response is written to
 * the database, then the news still displayable today is read back and delivered, while a request
 * error delivers null. getInstance resets the previous loader, so only the newest one stays
 * active. A GET_ALL_NEWS broadcast makes the loader report a content change.
 */
package com.soldevex.loyalty.tools.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.News;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.news.GetNewsRequest;
import com.soldevex.loyalty.tools.httprequest.response.NewsResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GetNewsCatalogLoader extends CliqqLoader {

    private GetNewsCatalogLoader(Context context) {
        // No error handler is passed to the base loader.
        super(context, null);
        instance = this;
    }

    /**
     * Assigned by both the constructor and getInstance; always the most recently created loader.
     */
    private static GetNewsCatalogLoader instance;

    public static GetNewsCatalogLoader getInstance(Context context) {
        if (instance!=null) {
            instance.reset();
        }
        return instance = new GetNewsCatalogLoader(context);
    }

    public static final String GET_ALL_NEWS = "com.soldevex.loyalty.tools.GET_ALL_NEWS";

    public class Receiver extends BroadcastReceiver {
        public final GetNewsCatalogLoader loader;

        public Receiver(GetNewsCatalogLoader loader) {
            this.loader = loader;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the loader passed in at registration rather than the enclosing instance.
            loader.onContentChanged();
        }
    }

    /**
     * Clears the list and refills it from the database. An exception is printed: before the clear
     * the list keeps its old contents, after it the list stays empty.
     */
    private void loadFromDatabase(ArrayList<IDisplayableContent> displayableData) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Truncates the current time to midnight, so at 15:30 the cutoff is 00:00 today and an
            // item whose displayUntil is any time today still passes the ge check.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date today = calendar.getTime();
            Dao<News, String> newsDAO =  getHelper().getNewsDao();
            displayableData.clear();

            // Orders newest dateCreated first, then title ascending for equal dates.
            displayableData.addAll(
                    newsDAO
                    .queryBuilder()
                    .orderBy("dateCreated", false)
                    .orderBy("title", true)
                    .where()
                    .ge("displayUntil", today)
                    .query()
            );
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();
        CliqqAPI.cancel(GetNewsRequest.class, getContext());

        CliqqAPI.getInstance(getContext()).getNews(new Response.Listener<NewsResponse>() {
            @Override
            public void onResponse(NewsResponse response) {
                ArrayList<IDisplayableContent> displayableData = new ArrayList<>();

                if (response!=null) {
                    // Only parse the data if the response is not null.
                    response.createOrUpdate(getHelper().getNewsDao());
                }

                // We can then populate the displayable data by loading from the database
                loadFromDatabase(displayableData);
                deliverResult(displayableData);
            }
        },
        error -> deliverResult(null));
    }

    @Override
    public void onReset() {
        // Cancels pending news requests before the base reset.
        CliqqAPI.cancel(GetNewsRequest.class, getContext());
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();

        if (!cachedData.isEmpty()) {
            // Cached data is shown immediately while the forced load runs.
            super.deliverResult(cachedData);
        }

        forceLoad();
    }

    @Override
    public void registerReceivers(LocalBroadcastManager localBroadcastManager) {
        IntentFilter intentFilter = new IntentFilter(GET_ALL_NEWS);
        receiver = new Receiver(this);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }
}
