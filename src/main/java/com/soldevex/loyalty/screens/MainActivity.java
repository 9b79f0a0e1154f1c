/*
 * Puts three tab fragments in one container and switches them by show and hide, so each keeps its
 * state, and the tab field is the only record of the selection. The activity, not the news
 * fragment, owns the news loader and passes its results on. Badge counts arrive by local broadcast
 * and are seeded from the cache at start. Push messages are read from the launching intent and
 * from every later one.
 */
package com.soldevex.loyalty.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldevex.loyalty.Fragments.DataFragment;
import com.soldevex.loyalty.Fragments.FragmentNews;
import com.soldevex.loyalty.Fragments.main.FragmentTabHome;
import com.soldevex.loyalty.Fragments.main.FragmentTabNotification;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.BarcodeDataHolder;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.account.EditProfileActivity;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.service.WifiService;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.loaders.GetNewsCatalogLoader;
import com.soldevex.loyalty.tools.loaders.GetNotificationsLoader;

import java.util.ArrayList;

/**
 * The main screen: the home, notifications and news tabs, and a button to the member's account
 * page (EditProfileActivity). It feeds the home barcode, runs the news loader for the news tab,
 * shows the notification badge, and shows a push message it is opened with.
 */
public class MainActivity extends DataActivity implements BarcodeDataHolder,
        LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>> {

    /**
     * Senders must use this exact action; badgeReceiver reads an int extra "notifications" and a
     * boolean extra "wifi".
     */
    public static final String ACTION_UPDATE_BADGE = "com.soldevex.loyalty.Fragments.FragmentMainTabManager.ACTION_UPDATE_BADGE";

    /**
     * Index i here and in the class array of showTab must name the same tab, because showTab and
     * setTabTitle both index by tab.
     */
    private static final int[] TAB_BUTTONS = {R.id.tab_home, R.id.tab_notifications, R.id.tab_news};
    /**
     * Set only by showTab; it is not saved, so a recreated screen starts on home again.
     */
    private int tab;

    /**
     * Each extra is applied only when present, so one broadcast can update the notifications badge
     * without touching the WiFi one, or the other way round.
     */
    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("notifications")) {
                showBadge(intent.getIntExtra("notifications", 0));
            }
            if (intent.hasExtra("wifi")) {
                findViewById(R.id.tv_badge_wifi).setVisibility(intent.getBooleanExtra("wifi", false) ? View.VISIBLE : View.GONE);
            }
        }
    };

    /** Opens the main screen as the only one of its task. */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets this be called from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initializeAppBar(this);

        // On recreation the fragment manager restores the three fragments itself; adding them
        // again would stack duplicates under the same tags.
        if (savedInstanceState == null) {
            // commitNow makes the fragments findable by tag before showTab(0) below looks them up.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_tab_content, new FragmentTabHome(), FragmentTabHome.class.getSimpleName())
                    .add(R.id.layout_tab_content, new FragmentTabNotification(), FragmentTabNotification.class.getSimpleName())
                    .add(R.id.layout_tab_content, new FragmentNews(), FragmentNews.class.getSimpleName())
                    .commitNow();
        }
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            final int tab = i;
            findViewById(TAB_BUTTONS[i]).setOnClickListener(v -> showTab(tab));
        }
        // Runs on every create, rotation included, so the home tab is always shown first.
        showTab(0);
        findViewById(R.id.tab_account).setOnClickListener(v -> startActivity(new Intent(this, EditProfileActivity.class)));

        // The last count the notifications loader cached shows until it sends a new one.
        String notifications = CacheManager.get("notifications");
        // The cached value must be an integer string, since parseInt throws NumberFormatException
        // otherwise; null counts as 0.
        showBadge(notifications == null ? 0 : Integer.parseInt(notifications));
        // Unregistered in onDestroy: the receiver writes to this activity's views, so it must not
        // outlive them.
        LocalBroadcastManager.getInstance(this).registerReceiver(badgeReceiver, new IntentFilter(ACTION_UPDATE_BADGE));
        // initLoader reuses a loader already running under FragmentNews.NEWS_LOADER, so after
        // recreation results still come back through onLoadFinished.
        LoaderManager.getInstance(this).initLoader(FragmentNews.NEWS_LOADER, null, this);
        showPushMessage(getIntent());
        // CliqqApp starts the WiFi service below API 26 only; from 26 on it runs in the
        // foreground, started from the screen in front.
        ContextCompat.startForegroundService(this, new Intent(this, WifiService.class));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent instead of the one the screen was created
        // with.
        setIntent(intent);
        showPushMessage(intent);
    }

    private void showBadge(int count) {
        TextView badge = findViewById(R.id.tv_badge_notifications);
        badge.setText(String.valueOf(count));
        // Zero or a negative count hides the badge, though its text is still set.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the selected tab (0 home, 1 notifications, 2 news) and hides the others; the
     * notifications tab asks its service for new ones each time it is shown.
     */
    public void showTab(int tab) {
        // tab must be 0 to 2, or TAB_BUTTONS[tab] in setTabTitle throws.
        this.tab = tab;
        Class<?>[] tabs = {FragmentTabHome.class, FragmentTabNotification.class, FragmentNews.class};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabs[i].getSimpleName());
            // A fragment that was never added is skipped, but its button's selected state is still
            // set.
            if (fragment != null) {
                if (i == tab) {
                    transaction.show(fragment);
                } else {
                    transaction.hide(fragment);
                }
            }
            findViewById(TAB_BUTTONS[i]).setSelected(i == tab);
        }
        // Allowing state loss lets a tap after the state was saved go through without an
        // IllegalStateException; only this show and hide would then be lost.
        transaction.commitAllowingStateLoss();
        setTabTitle();
        FragmentTabNotification notifications = getFragment(FragmentTabNotification.class);
        if (tab == 1 && notifications != null) {
            notifications.update();
        }
    }

    /** Every tab's fragment resumes with the screen; the title stays the shown tab's. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        setTabTitle();
    }

    private void setTabTitle() {
        if (getSupportActionBar() != null) {
            // Tabs 0 and 1 take their button's text, so those buttons must be TextViews; the news
            // tab uses its own string resource.
            getSupportActionBar().setTitle(tab == 2 ? getString(R.string.title_activity_news_activity) : ((TextView) findViewById(TAB_BUTTONS[tab])).getText());
        }
    }

    /** A push notification opens this screen with its title and message. */
    private void showPushMessage(Intent intent) {
        String message = intent.getStringExtra("message");
        // Only a non-empty message opens the dialog, and the title may be null.
        if (message != null && !message.isEmpty()) {
            DialogUtils.displayDialog(this, intent.getStringExtra("title"), message);
        }
    }

    /** The member barcode of the home tab: the default rewards card's number. */
    @Override
    public String getBarcodeData() {
        try {
            // Any exception gives null, and so does a member with no default card, so the barcode
            // fragment must cope with null.
            Balance card = Rewards.getDefaultCard(getHelper());
            return card == null ? null : card.getName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Request 1 is the wallet PIN check of an accepted or rejected money request from the
     * notifications tab: the request's row takes the new status and the notifications reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Worked case: request 1, RESULT_OK and extra result 0 update the row; a missing result
        // reads as -1 and is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getIntExtra("result", -1) == 0) {
            History history = (History) data.getSerializableExtra("history");
            try {
                if (history != null) {
                    History.updateWalletRequestHistory(history.getId(), data.getStringExtra("action"), getHelper());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent even when history is null or the update threw, so the notifications reload
            // after every accepted result.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(GetNotificationsLoader.ACTION_REFRESH));
        }
    }

    @NonNull
    @Override
    public Loader<ArrayList<IDisplayableContent>> onCreateLoader(int id, @Nullable Bundle args) {
        return GetNewsCatalogLoader.getInstance(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<IDisplayableContent>> loader, ArrayList<IDisplayableContent> data) {
        // If the news fragment is not found, the result is dropped here and not kept for later.
        DataFragment news = getFragment(FragmentNews.class);
        if (news != null) {
            news.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<IDisplayableContent>> loader) {
    }
}
