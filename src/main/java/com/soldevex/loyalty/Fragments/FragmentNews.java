/*
 * Lists news items and lets the user refresh them by swiping. onCreateView binds a NewsAdapter to
 * a final list. onResume shows the progress bar and sets the action bar title when the host is
 * MainActivity. The onLoadFinished override hides the bar and rebuilds the list from every stored
 * News row, ignoring the result it is given. Swiping sends a GET_ALL_NEWS local broadcast.
 */
package com.soldevex.loyalty.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soldevex.loyalty.Adapters.ListAdapters.NewsAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Models.Lists.News;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.tools.DialogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FragmentNews extends DataFragment implements SwipeRefreshLayout.OnRefreshListener{
    public static final int NEWS_LOADER = 25;
    private NewsAdapter adapter_news;
    /**
     * Final, so the adapter and onLoadFinished always share one instance.
     */
    private final List<IDisplayableContent> data = new ArrayList<>();
    private ProgressBar progressBar;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_news, container, false);
        initializeContentView();
        layout_swipeRefreshLayout.setOnRefreshListener(this);

        progressBar = layout.findViewById(R.id.pb_loading);
        RecyclerView recyclerView_news = layout.findViewById(R.id.rv_news);
        adapter_news = new NewsAdapter(getActivity(), data);
        recyclerView_news.setAdapter(adapter_news);
        RecyclerLinearWrapLayoutManager layoutManager = new RecyclerLinearWrapLayoutManager(getActivity(), RecyclerView.VERTICAL,false);
        recyclerView_news.setLayoutManager(layoutManager);

        return layout;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<IDisplayableContent>> loader, ArrayList<IDisplayableContent> result) {
        try {
            // The bar and the spinner are turned off before the database query runs, so they stop
            // even if the query fails.
            progressBar.setVisibility(View.GONE);
            layout_swipeRefreshLayout.setRefreshing(false);
            data.clear();
            // The result argument is not used. The contents are whatever News rows are stored at
            // this moment.
            List<News> newsList = getDao(News.class).queryForAll();
            data.addAll(newsList);

            if (getActivity() != null && !getActivity().isFinishing()) {
                // The notification is posted to the UI thread and skipped when the activity is
                // gone or finishing, even though the list has already been changed by then.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter_news.notifyDataSetChanged();
                    }
                });
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {

        }

    }

    @Override
    public void onRefresh() {
        try {
            // If this throws CliqqException, the spinner stops and a dialog is shown. Without an
            // activity no broadcast can be sent, so the spinner is stopped directly.
            CliqqApp.ensureNetworkIsAvailable(getActivity(), "REFRESH");
            Intent getAllRewardsIntent = new Intent("com.soldevex.loyalty.tools.GET_ALL_NEWS");
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(getAllRewardsIntent);
            } else {
                layout_swipeRefreshLayout.setRefreshing(false);
            }
        } catch (CliqqException ex) {
            layout_swipeRefreshLayout.setRefreshing(false);
            DialogUtils.displayDialog(getActivity(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The bar is shown on every resume and hidden again only in onLoadFinished.
            progressBar.setVisibility(View.VISIBLE);

            // The title is set only when the host is MainActivity and it has a support action bar.
            if (getActivity() instanceof MainActivity) {
                ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
                if (actionBar != null)
                    actionBar.setTitle(getResources().getString(R.string.title_activity_news_activity));
            }
        }
        catch(Exception | NoClassDefFoundError e )
        {
            e.printStackTrace();
        }
    }
}
