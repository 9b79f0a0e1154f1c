/*
 * Shows a notifications tab whose list is built from several sources: stored notifications read
 * through a bound NotificationsService binder, results from a loader, claimable offers and shop
 * items queried from the local ORMLite database, and a wifi data notification. Binding in
 * onActivityCreated triggers a first database read. That read, later refreshContent calls and
 * onLoadComplete all feed loadData, which replaces the list only when the content differs and then
 * adds pending-claim and wifi entries at the top. The data list is shared by reference with the
 * adapter, so each change is followed by an adapter notice. When the coarse location check calls
 * for it, a rationale dialog stores the pending request in a field that its button and dismiss
 * listeners proceed with or cancel.
 */
package com.soldevex.loyalty.Fragments.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Adapters.ListAdapters.NotificationAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Fragments.DataFragment;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Notification;
import com.soldevex.loyalty.Models.facade.Wifi;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.PermissionsDispatcherUtils;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.service.NotificationsService;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.WifiManager;
import com.soldevex.loyalty.tools.everydaywifi.EverydayWiFiBroadcastReceiver;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * The fragment passes itself to the binder's registerListener, and onLoadComplete sends loader
 * results down the same loadData path that database reads use.
 */
public class FragmentTabNotification extends DataFragment implements Loader.OnLoadCompleteListener<ArrayList<IDisplayableContent>>
{
    // List adapter for notifications
    private NotificationAdapter adapter_notifs;
    // This will hold a list of all available Notifications, to be displayed
    private ArrayList<IDisplayableContent> data;
    // A manager for the list adapter
    private RecyclerLinearWrapLayoutManager layoutManager;

    /**
     * Holds the request from the last rationale dialog so the shared click and dismiss listeners
     * can proceed with it or cancel it.
     */
    private PermissionRequest permissionRequest;

    // Instance of the service that does everything notification related
    private NotificationsService.NotificationBinder binder;
    // Connection to the service to update NotificationBinder instance
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Only a NotificationBinder is kept; any other IBinder leaves binder null, so
            // refreshContent then skips its database read.
            if(service instanceof NotificationsService.NotificationBinder)
            {
                binder = ((NotificationsService.NotificationBinder) service);
                binder.registerListener(FragmentTabNotification.this);
                // The same listener object fills both arguments: its response side feeds loadData
                // and its error side shows the offline message. The first read therefore starts as
                // soon as the connection exists.
                binder.readNotificationsDatabase(databaseReadNotificationListener, databaseReadNotificationListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The binder field keeps its reference after this, so onDestroy's unregister still has
            // a target.
            binder.unregisterListener(FragmentTabNotification.this);
        }
    };



    /**
     * Inserts one entry at position 0 from any thread by posting to the UI thread. It does nothing
     * if the activity is gone or finishing.
     */
    private void addNotificationToTop(final Notification notification)
    {
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing())
        {
            // The list change and the adapter notice share one UI-thread block, which keeps data
            // and the adapter's positions in step. The scroll to 0 keeps the new entry in view,
            // and hiding the error text covers the case where an empty-list message was showing.
            getActivity().runOnUiThread(() ->
            {
                data.add(0, notification);
                layout_swipeRefreshLayout.setRefreshing(false);
                adapter_notifs.notifyItemInserted(0);
                layoutManager.scrollToPosition(0);
                layout.findViewById(R.id.tv_errorMessage).setVisibility(View.GONE);
            });
        }
    }

    /**
     * Builds one wifi notification that shows the remaining data. When wifi is connected, usage is
     * fetched asynchronously and the remaining amount is worked out from the response. Otherwise
     * zero usage is passed in and the notification is added at once.
     */
    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    private void addWifiNotification()
    {
        try
        {
            if(WifiManager.isConnectedToWifi(getActivity()))
            {
                // The callback runs later, when the fragment may already be detached, so getHelper
                // and getActivity are checked again inside it.
                WifiManager.getWifiDataUsage(null, new ResponseListenerAdapter<BigDecimal>()
                {
                    @Override
                    public void onReceiveResponse(BigDecimal response)
                    {
                        //add wifi notification here
                        Notification notif = new Notification();
                        DatabaseHelper ormLiteHelper = getHelper();
                        if(ormLiteHelper == null)
                            throw new NullPointerException("Database helper is no longer available");

                        BigDecimal remainingData = Wifi.getMBDataRemaining(ormLiteHelper, response);

                        notif.setTitle("CLiQQ WiFi");

                        String mbRemaining = BalanceUtils.displaySpecific(remainingData);
                        // An empty display string is treated as no remaining data and switches the
                        // subtitle to the load-up prompt.
                        if(!mbRemaining.isEmpty())
                            notif.setSubtitle("You have " + mbRemaining + " Mb left.");
                        else
                            notif.setSubtitle("You don't have any data left. Tap here to load up!");

                        notif.setNotifType(Notification.NotificationType.wifi);
                        // The image field gets the drawable's resource id written as decimal text,
                        // not a web address.
                        notif.setImageURL(String.valueOf(R.drawable.ic_notif_wifi));

                        //delete first all wifi notif and those without a title
                        // The removal and the insertion run together on the UI thread, and the
                        // adapter is told of both.
                        Activity activity = getActivity();
                        if(activity == null)
                            return;
                        activity.runOnUiThread(() ->
                        {
                            removeWifiAndUntitledEntries();
                            addNotificationToTop(notif);
                        });
                    }
                }, getContext());
            }
            else
            {
                //WIFI NOT CONNECTED CASE
                Notification notif = new Notification();
                DatabaseHelper ormLiteHelper = getHelper();
                if(ormLiteHelper == null)
                    throw new NullPointerException("Database helper is no longer available");

                // With no wifi connection, zero is passed as the usage figure, so the amount shown
                // depends only on what Wifi.getMBDataRemaining derives from the database.
                BigDecimal remainingData = Wifi.getMBDataRemaining(ormLiteHelper, BigDecimal.ZERO);
                notif.setTitle("CLiQQ WiFi");
                String mbRemaining = BalanceUtils.displaySpecific(remainingData);
                if(!mbRemaining.isEmpty())
                    notif.setSubtitle("You have " + mbRemaining + " Mb left.");
                else
                    notif.setSubtitle("You don't have any data left. Tap here to load up!");

                notif.setNotifType(Notification.NotificationType.wifi);
                notif.setImageURL(String.valueOf(R.drawable.ic_notif_wifi));
                addNotificationToTop(notif);
            }
        }
        catch(Exception e)
        {
            // Failures on this thread, including a missing database helper on the disconnected
            // path, only print a stack trace and add no notification.
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the active network is wifi, the scan check returns 1 and
     * isNearEverydayWiFi agrees; in that case it also adds the wifi notification. When the check
     * returns 2, it shows the rationale dialog and returns false.
     */
    private boolean checkIfConnectedToEverydayWiFi()
    {
        boolean connectedToEverydayWifi = false;
        // The connectivity service is taken from the application context, not from the fragment's
        // activity.
        ConnectivityManager connManager = (ConnectivityManager) FacebookSdk.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null)
        {
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();
            if (mWifi != null)
            {
                if(mWifi.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    // The 4 passed here is the request code that onRequestPermissionsResult tests
                    // for, so a later grant resumes this wifi path there.
                    int scanWifiPermissionCheck = PermissionsDispatcherUtils.scanWifiWithCheck(FragmentTabNotification.this.getActivity(), 4);
                    if (scanWifiPermissionCheck == 1)
                    {
                        if (EverydayWiFiBroadcastReceiver.isNearEverydayWiFi(FragmentTabNotification.this.getActivity()))
                        {
                            connectedToEverydayWifi = true;
                            addWifiNotification();
                        }
                    }
                    else if (scanWifiPermissionCheck == 2)
                        showRationaleForWifi(new PermissionsDispatcherUtils.ScanWifiPermissionRequest(FragmentTabNotification.this.getActivity()), R.string.permission_details_coarse_location, "Allow ACCESS COARSE LOCATION Permission ?");
                }
                else if(mWifi.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    //Network type is data connection
                }
            }
        }
        return connectedToEverydayWifi;
    }

    /**
     * Queries the database for account offers and shop items still open to claim, wraps each one
     * in a claim notification, orders them by creation date and adds them at the top of the list.
     * The returned flag feeds availableUpdate in loadData.
     */
    private boolean checkIfHasPendingOffersToClaim()
    {
        boolean offersCreated = false;

        OrmLiteSqliteOpenHelper ormLiteHelper = getHelper();
        try
        {
            List<Notification> offerNotifications = new ArrayList<>();

            Dao<AccountOffer, Integer> offerDao = ormLiteHelper.getDao(AccountOffer.class);
            QueryBuilder<AccountOffer, Integer> queryOffer = offerDao.queryBuilder();
            // The three conditions are joined with AND: status is neither Expired nor Claimed, and
            // dateExpired is after the current time. A row past its expiry time is dropped even if
            // its status still reads as open.
            Where where = queryOffer.where();

            //do a query to get all pending offers
            where.and(
                    where.ne("status", AccountOffer.Status.Expired),
                    where.ne("status", AccountOffer.Status.Claimed),
                    where.gt("dateExpired", Calendar.getInstance().getTime())
            );
            List<AccountOffer> offers = queryOffer.query();
            offersCreated = offers.size() > 0;

            for(AccountOffer offer : offers)
            {
                Notification notification = Notification.createOfferNotifForClaiming(offer);

                offerNotifications.add(notification);
            }


            Dao<AccountCliqqShopItem, Integer> accountCliqqShopItemDao = ormLiteHelper.getDao(AccountCliqqShopItem.class);
            QueryBuilder<AccountCliqqShopItem, Integer> queryShopItem = accountCliqqShopItemDao.queryBuilder();
            Where where2 = queryShopItem.where();
            // Shop items are filtered by the same three conditions on their own table.
            where2.and(
                    where2.ne("status", AccountCliqqShopItem.Status.Expired),
                    where2.ne("status", AccountCliqqShopItem.Status.Claimed),
                    where2.gt("dateExpired", Calendar.getInstance().getTime())
            );
            List<AccountCliqqShopItem> items = queryShopItem.query();
            offersCreated = items.size() > 0;

            for(AccountCliqqShopItem item : items)
            {
                Notification notification = Notification.createCliqqShopNotifForClaiming(item);

                offerNotifications.add(notification);
            }

            // Sorts ascending by the creation date of each referenced entry; a reference of any
            // other type compares as the current time. Each entry is then inserted at position 0,
            // which reverses the order: entries created on day 1, day 3 and day 2 sort to 1, 2, 3
            // and are shown 3, 2, 1, newest first.
            Collections.sort(offerNotifications, (o1, o2) ->
            {
                Date o1Date = Calendar.getInstance().getTime();
                Date o2Date = Calendar.getInstance().getTime();

                if(o1.getReference() instanceof AccountOffer)
                    o1Date = ((AccountOffer)o1.getReference()).getDateCreated();
                else if(o1.getReference() instanceof AccountCliqqShopItem)
                    o1Date = ((AccountCliqqShopItem)o1.getReference()).getDateCreated();

                if(o2.getReference() instanceof AccountOffer)
                    o2Date = ((AccountOffer)o2.getReference()).getDateCreated();
                else if(o2.getReference() instanceof AccountCliqqShopItem)
                    o2Date = ((AccountCliqqShopItem)o2.getReference()).getDateCreated();

                return o1Date.compareTo(o2Date);
            });

            for(Notification notification : offerNotifications)
                addNotificationToTop(notification);
        }
        catch(Exception e)
        {
            // A null helper or a query failure lands here. Nothing is added, because the additions
            // only start after both queries and the sort.
            e.printStackTrace();
        }

        return offersCreated;
    }

    /**
     * Reports a failed read. An empty list gets an inline message because nothing else is on
     * screen; otherwise a toast appears so the existing entries stay visible. The spinner stops in
     * both cases.
     */
    private void noNetworkError()
    {
        if(data.size() == 0)
        {
            TextView tv = (TextView) layout.findViewById(R.id.tv_errorMessage);
            tv.setVisibility(View.VISIBLE);
            tv.setText("No network connection. Try again later.");
        }
        else
        {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
        }
        layout_swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Removes the wifi and untitled entries, so at most one wifi entry is shown once a new one is
     * added. It runs on the UI thread (loadData comes from the service's and the loader's
     * callbacks), so the adapter is told of the removals at once.
     */
    private void removeWifiAndUntitledEntries()
    {
        if(data.size() > 0)
        {
            // A raw Iterator lets entries be removed during the walk without a
            // ConcurrentModificationException.
            Iterator iter = data.iterator();
            while(iter.hasNext())
            {
                IDisplayableContent displayData = (IDisplayableContent)iter.next();
                if(displayData instanceof Notification)
                {
                    Notification notification = (Notification) displayData;
                    try
                    {
                        if(notification.getNotifType() == Notification.NotificationType.wifi)
                            iter.remove();
                        if(notification.getTitle() == null)
                            iter.remove();
                    }
                    catch (Exception ignored) {}
                }
            }
            // One full notice covers any number of removals, since the removed positions are not
            // tracked.
            adapter_notifs.notifyDataSetChanged();
        }
    }

    /**
     * Merges a fresh list from a database read or the loader into data, adds claim and wifi
     * entries, then stops the spinner and redraws if anything may have changed.
     */
    private void loadData(List response)
    {
        try
        {
            // Wifi and untitled entries are stripped first, so the wifi entry this fragment adds
            // itself does not count as a difference in the comparison below.
            removeWifiAndUntitledEntries();

            // Arrays.deepEquals compares element by element using each element's equals; a
            // matching list leaves data untouched.
            boolean contentChanged = !Arrays.deepEquals(response.toArray(), data.toArray());
            if(contentChanged)
            {
                data.clear();
                // The response is copied before the walk, so the loop reads a fixed snapshot. Only
                // IDisplayableContent with a non-null title is kept; for example, a three-item
                // response with one untitled entry yields two rows.
                for (Object object : new CopyOnWriteArrayList(response))
                {
                    if (object instanceof IDisplayableContent && ((IDisplayableContent) object).getTitle() != null)
                        data.add((IDisplayableContent) object);
                }
            }

            // Operand order matters: each check sits on the left of its ||, so the offer query and
            // the wifi check run on every call and add their entries. They are not skipped when
            // contentChanged is already true.
            boolean availableUpdate = checkIfHasPendingOffersToClaim() || contentChanged;
            final boolean newContent = checkIfConnectedToEverydayWiFi() || availableUpdate;

            Activity activity = getActivity();
            if(activity != null && !activity.isFinishing())
            {
                // The spinner stops on every successful call, and a full redraw is requested only
                // when newContent is true.
                activity.runOnUiThread(() ->
                {
                    layout_swipeRefreshLayout.setRefreshing(false);
                    if(newContent)
                        adapter_notifs.notifyDataSetChanged();
                });
            }
        }
        catch(Exception e)
        {
            // Any failure is logged under the TabNotif tag, and the UI-thread block above is not
            // reached.
            Log.e("TabNotif", null, e);
        }
    }



    /**
     * Binding here, once the activity exists, is what leads to the first database read through
     * serviceConnection.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The service hands its binder to serviceConnection; onDestroy unbinds it.
        requireActivity().bindService(new Intent(getActivity(), NotificationsService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Inflates the layout, sets up swipe-to-refresh and creates data together with its adapter.
     * The adapter is given the same list, so later changes to data appear once the adapter is
     * notified. onResume and loadData rely on data having been created here.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        layout = inflater.inflate(R.layout.fragment_tab_notification, container, false);
        initializeContentView();

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerview);

        // A pull with no network shows the exception in a dialog and stops the spinner instead of
        // refreshing.
        layout_swipeRefreshLayout.setOnRefreshListener(() ->
        {
            try
            {
                CliqqApp.ensureNetworkIsAvailable(getActivity(), "REFRESH NOTIFICATIONS");
                refreshContent();
            }
            catch(CliqqException e)
            {
                layout_swipeRefreshLayout.setRefreshing(false);
                DialogUtils.displayDialog(getActivity(), e);
            }
        });

        data = new ArrayList<>();
        adapter_notifs = new NotificationAdapter(getActivity(), data);
        layoutManager = new RecyclerLinearWrapLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(false);

        recyclerView.setAdapter(adapter_notifs);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(false);
        recyclerView.setClickable(true);

        return layout;
    }

    /**
     * Resumes the wifi path after a permission answer. It acts only for request code 4 and only
     * while the active network is wifi. Either all results granted or the first result granted
     * counts as permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Boolean checkPermission = PermissionUtils.verifyPermissions(grantResults);
        Boolean providerPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        ConnectivityManager connManager = (ConnectivityManager) FacebookSdk.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = null;
        if (connManager != null)
            mWifi = connManager.getActiveNetworkInfo();

        if ((mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) && requestCode == 4)
        {
            if (checkPermission || providerPermission)
                if (EverydayWiFiBroadcastReceiver.isNearEverydayWiFi(FragmentTabNotification.this.getActivity()))
                    addWifiNotification();
        }
    }

    /**
     * Unbinds from the service and removes the fragment as a listener. Any error here is printed
     * and not rethrown, so destruction carries on.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            Context context = getActivity();
            if(context != null)
            {
                context.unbindService(serviceConnection);
                binder.unregisterListener(FragmentTabNotification.this);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes only while the list is empty, so returning to the tab keeps what is already shown.
     * A non-empty list waits for a pull, update() or a callback.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(data.size() == 0)
        {
            refreshContent();
        }
    }



    /**
     * Starts a reload from two sources: the service's stored notifications through the binder,
     * and, when the network is up, a local broadcast with the refresh action. The database read is
     * requested even when offline.
     */
    private void refreshContent()
    {
        // Posted to the view's queue rather than called directly, so the spinner turns on from the
        // UI thread after pending work on that view.
        layout_swipeRefreshLayout.post(() -> layout_swipeRefreshLayout.setRefreshing(true));
        if(getActivity() != null && !getActivity().isFinishing())
            getActivity().runOnUiThread(() -> adapter_notifs.notifyDataSetChanged());

        if(binder != null)
            binder.readNotificationsDatabase(databaseReadNotificationListener, databaseReadNotificationListener);

        // Offline, the spinner stops and no broadcast is sent; the database read above has already
        // been requested.
        if(!CliqqApp.isNetworkAvailable(getActivity()))
        {
            layout_swipeRefreshLayout.setRefreshing(false);
            return;
        }
        Log.i("GetAllNotif", "Requesting because of refresh.");

        Intent intent = new Intent("GetNotificationsLoader.ACTION_REFRESH");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Shared by the first read in serviceConnection and by refreshContent. A successful read goes
     * to loadData and an error goes to noNetworkError.
     */
    private final ResponseListenerAdapter<List<Notification>> databaseReadNotificationListener = new ResponseListenerAdapter<List<Notification>>()
    {
        @Override
        public void onReceiveErrorResponse(VolleyError error)
        {
            noNetworkError();
        }

        @Override
        public void onReceiveResponse(List<Notification> response)
        {
            loadData(response);
        }
    };

    /**
     * Called from checkIfConnectedToEverydayWiFi with a ScanWifiPermissionRequest, and forwards to
     * showRationaleDialog with the arguments reordered.
     */
    @OnShowRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
    public void showRationaleForWifi(final PermissionRequest request, @StringRes int messageResId, String permissions)
    {
        showRationaleDialog(messageResId, permissions, request);
    }

    /**
     * Stores the request in permissionRequest before showing the dialog, since the shared
     * listeners read it from that field. The dialog cannot be cancelled by back or an outside
     * touch, so one of its buttons must be chosen. If the builder helper returns null, nothing is
     * shown.
     */
    private void showRationaleDialog(@StringRes int messageResId, String permissions, final PermissionRequest request)
    {
        final String message = getResources().getString(messageResId);
        permissionRequest = request;

        AlertDialog.Builder alertBuilder = DialogUtils.createYesCancelDialog(getActivity(), permissions, message, "Allow Permission", "Deny", onClickListener, onClickListener);
        if (alertBuilder != null)
        {
            alertBuilder.setOnDismissListener(onDismissListener);
            alertBuilder.setCancelable(false);
            alertBuilder.show();
        }
    }

    /**
     * Dismissal by any route cancels the stored request, if there is one.
     */
    private final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            if (permissionRequest != null)
                permissionRequest.cancel();
        }
    };

    /**
     * Allow proceeds with the stored request and Deny cancels it; any other button code is
     * ignored.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case Dialog.BUTTON_POSITIVE:
                    if (permissionRequest != null)
                        permissionRequest.proceed();
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    if (permissionRequest != null)
                        permissionRequest.cancel();
                    break;
            }
        }
    };



    /**
     * Public entry point that runs the same reload as a pull, without the network check the pull
     * listener does first.
     */
    public void update()
    {
        refreshContent();
    }

    /**
     * Loader results stop the spinner and pass through loadData. The parameter named data hides
     * the field, so it is the loader's list that gets merged, not the current contents.
     */
    @Override
    public void onLoadComplete(@NonNull Loader<ArrayList<IDisplayableContent>> loader, ArrayList<IDisplayableContent> data)
    {
        layout_swipeRefreshLayout.setRefreshing(false);
        loadData(data);
    }
}
