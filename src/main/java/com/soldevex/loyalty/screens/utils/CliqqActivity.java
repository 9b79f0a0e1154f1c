/*
 * Subclasses reach the database only through getHelper, which opens the helper on first use and
 * refuses once onDestroy has run. That way the one OpenHelperManager acquire is matched by the one
 * release in onDestroy. onResume and onPause report each screen to CliqqApp. The remaining methods
 * are helpers that subclasses call for the app bar, sign-out, WiFi, fragments and the device id.
 */
package com.soldevex.loyalty.screens.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.support.ConnectionSource;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.ORMHelper;
import com.soldevex.loyalty.service.DeviceIdCheckerService;
import com.soldevex.loyalty.tools.WifiManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

/**
 * Base of the app's screens. It holds one ORMLite DatabaseHelper from its first use until
 * onDestroy, keeps CliqqApp's activity visibility current, and sets up the app bar.
 */
public class CliqqActivity extends AppCompatActivity implements ORMHelper {

    /**
     * Null until the first getHelper call, and again after onDestroy.
     */
    private DatabaseHelper helper;
    /**
     * Set at the end of onDestroy and never cleared; from then on getHelper throws.
     */
    private boolean destroyed = false;

    @Override
    public DatabaseHelper getHelper() throws ClosedDatabaseHelperException {
        // Late callbacks after onDestroy get an exception instead of opening a helper that no
        // later onDestroy would release.
        if (destroyed) {
            throw new ClosedDatabaseHelperException("A call to onDestroy has already been made on " + getClass().getSimpleName() + " and the helper cannot be used after that point");
        }
        if (helper == null) {
            // Acquired at most once per activity, so OpenHelperManager's reference count goes up
            // by one and is brought down by the single release in onDestroy.
            helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return helper;
    }

    @Override
    public ConnectionSource getConnectionSource() {
        // Null instead of throwing when the helper is unavailable, as in CliqqService.
        try {
            return getHelper().getConnectionSource();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The toolbar R.id.app_bar becomes the action bar, and its R.id.btn_back goes back.
     */
    public void initializeAppBar(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.app_bar);
        if (toolbar == null) {
            return;
        }
        // Only the first call installs the toolbar; later calls keep the existing action bar.
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The stock home and up arrow are turned off; the layout's own btn_back serves
            // instead.
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        View btn_back = toolbar.findViewById(R.id.btn_back);
        if (btn_back != null) {
            // Goes through onBackPressed, so a subclass that overrides it also decides what the
            // button does.
            btn_back.setOnClickListener(v -> activity.onBackPressed());
        }
    }

    /**
     * Signs the user out and opens the login screen, which shows why.
     */
    public void escortUserToLogin(CliqqException e) {
        AccountManager.logOut(this, e);
    }

    /**
     * On a store hotspot with data left, asks the WiFi service to check its sign-in preference.
     */
    public void checkWiFiConnectivity() {
        if (WifiManager.isConnectedToWifi(this) && WifiManager.checkIfHasDataAvailable(this)) {
            sendBroadcast(new Intent("com.soldevex.loyalty.Service.WifiService.CheckPreference"));
        }
    }

    /**
     * The fragment of this class that the screen holds, found by its tag, the class's simple name;
     * null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T getFragment(Class<T> fragmentClass) {
        return (T) getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
    }

    /**
     * Caches the device id when one can be read and none is stored; returns the state of the phone
     * permission it needs (PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED).
     */
    public int getDeviceId() {
        DeviceIdCheckerService idCheckerService = new DeviceIdCheckerService();
        String deviceId = idCheckerService.getIMEI(getApplicationContext());
        // A stored id is never overwritten.
        if (deviceId != null && CacheManager.getDeviceId() == null) {
            CacheManager.setDeviceId(deviceId);
        }
        // The permission is checked after the read, so the result says nothing about whether an id
        // was cached.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CliqqApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CliqqApp.activityPaused();
    }

    @Override
    protected void onDestroy() {
        // Released only if acquired, so a screen that never used the database leaves the shared
        // count alone.
        super.onDestroy();
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
        destroyed = true;
    }
}
