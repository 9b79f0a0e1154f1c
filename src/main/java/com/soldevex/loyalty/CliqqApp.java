/*
 * Application class that sets up process-wide services at startup and offers static helpers used
 * elsewhere. onCreate stores the application context in a static field, initialises Firebase, the
 * cache and API layers, Smartech and its push token, registers a receiver for inbox-click
 * broadcasts, forwards two Evdezo nudge events to Smartech, starts background services and logs
 * screen size and density. The static helpers cover activity-visibility flags, network checks, and
 * string storage in the private "Cliqq" preferences file. getAppContext and getDefaultTracker
 * depend on onCreate having run.
 */
package com.soldevex.loyalty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritanor.android.Smartech;
import com.pritanor.android.smartechpush.SmartPush;
import com.soldevex.loyalty.Exceptions.NoNetworkException;
import com.soldevex.loyalty.Utils.DeeplinkReceiver;
import com.soldevex.loyalty.service.CliqqFirebaseMessagingService;
import com.soldevex.loyalty.service.WifiService;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;

import io.evdezo.core.logger.HSLLogLevel;
import io.evdezo.ujmtracker.EvdezoInternalEventsListener;
import io.evdezo.ujmtracker.EvdezoTracker;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CliqqApp extends Application {

    public static final String MOBILE_NUMBER  = "com.soldevex.loyalty.mobile_number";
    private static final String PREF_FILE_NAME = "Cliqq";
    /** The application context, set in onCreate. */
    private static Context context;
    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;

    /**
     * Set only through setCurrentActivity and null until its first call.
     */
    private Activity mCurrentActivity = null;

    /**
     * Boxed and left null until activityResumed or activityPaused first runs, so
     * isActivityVisible() returns null before then.
     */
    private static Boolean isActivityVisible;

    public static void activityResumed() {
        isActivityVisible = true;
    }

    public static void activityPaused() {
        isActivityVisible = false;
    }

    public static Boolean isActivityVisible() {
        return isActivityVisible;
    }

    public static Context getAppContext() {
        return CliqqApp.context;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install runs right after the base context is attached, so classes in secondary
        // dex files can load before onCreate.
        MultiDex.install(this);
    }

    public Activity getCurrentActivity(){
        Activity act = mCurrentActivity;
        System.out.println("Current activity: " + act);
        return act;
    }

    public void setCurrentActivity(Activity mCurrentActivity){
        System.out.println("Update activity from " + this.mCurrentActivity + " to " + mCurrentActivity);
        this.mCurrentActivity = mCurrentActivity;
    }
    @Override
    public void onCreate() {
        ActivityLifecycleCallback.register(this);
        super.onCreate();
        // Firebase is initialised before FirebaseCrashlytics.getInstance below, which needs a
        // default FirebaseApp to exist.
        FirebaseApp.initializeApp(getApplicationContext());

        // Assigns the static field and a local copy in one statement; CacheManager and CliqqAPI
        // receive the application context, not an activity.
        Context context = CliqqApp.context = getApplicationContext();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        CacheManager.Initialize(context);
        CliqqAPI.initialize(context);

        // Read only after CacheManager.Initialize; when no number is cached (null), the
        // Crashlytics user id is left unset.
        final String mobileNumber = CacheManager.getMobileNumber();

        if(mobileNumber != null) {
            crashlytics.setUserId(mobileNumber);
        }

        // Smartech is set up before the Evdezo listener below forwards events to it.
        Smartech smartech = Smartech.getInstance(new WeakReference<>(getApplicationContext()));

        HSLLogLevel.all.setEnabled(true);
        HSLLogLevel.mid.setEnabled(true);
        HSLLogLevel.debug.setEnabled(true);
        smartech.initializeSdk(this);
        smartech.trackAppInstallUpdateBySmartech();

        // A failure fetching the existing FCM token is logged and ignored, so startup continues
        // without it.
        try {
            SmartPush push = SmartPush.getInstance(new WeakReference<>(getApplicationContext()));
            push.fetchAlreadyGeneratedTokenFromFCM();
        }
        catch (Exception e){
            Log.e("ContentValues", "Fetching FCM token failed.");
        }

        DeeplinkReceiver deeplinkReceiver  = new DeeplinkReceiver();
        IntentFilter filter = new IntentFilter("com.smartech.EVENT_PN_INBOX_CLICK");

        // From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED so
        // broadcasts from other apps do not reach it; older versions use the call without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(deeplinkReceiver , filter, RECEIVER_NOT_EXPORTED);
        }
        else{
            getApplicationContext().registerReceiver(deeplinkReceiver, filter);
        }

        // Forward Evdezo nudge events to Smartech.
        EvdezoTracker.registerListener(new EvdezoInternalEventsListener() {

            // Smartech.getInstance is looked up on every event, and the Evdezo action name is
            // reused as the Smartech event name with the map passed as is.
            @Override
            public void onEvent(String action, HashMap map) {
                // Only these two nudge actions are forwarded; other Evdezo events are dropped.
                if ("evdezo_nudge_show_event".equals(action)){
                    Smartech.getInstance(new WeakReference<>(getApplicationContext())).trackEvent("evdezo_nudge_show_event", map);
                }

                if ("evdezo_nudge_event".equals(action)){
                    Smartech.getInstance(new WeakReference<>(getApplicationContext())).trackEvent("evdezo_nudge_event", map);
                }
            }
        });

        // Any exception while starting the messaging service is printed and startup goes on.
        try {
            startService(new Intent(this, CliqqFirebaseMessagingService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Intent locationServiceIntent = new Intent(this, WifiService.class);
            // WifiService is started only below API 26 (O); failures are printed and also logged
            // to Crashlytics.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
               startService(locationServiceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.log(e.getLocalizedMessage());
        }
        // Must be set before getDefaultTracker is first called, since that method builds the
        // tracker from it.
        sAnalytics = GoogleAnalytics.getInstance(this);

        // Log device info for checking logs.
        checkScreenSize();
        checkScreenDensity();

    }

    /**
     * Logs a name only for the six density buckets listed; any other dpi, such as 420, matches no
     * case and logs nothing.
     */
    private void checkScreenDensity() {
        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                logi("Screen density identified as: LDPI");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                logi("Screen density identified as: MDPI");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                logi("Screen density identified as: HDPI");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                logi("Screen density identified as: XHDPI");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                logi("Screen density identified as: XXHDPI");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                logi("Screen density identified as: XXXHDPI");
                break;
        }
    }

    private void checkScreenSize() {
        try {
            Resources resources = getResources();
            if (resources != null) {
                Configuration config = resources.getConfiguration();
                if (config != null){
                    // The mask keeps only the size bits of screenLayout, so a value combining
                    // SCREENLAYOUT_SIZE_NORMAL with other layout bits still matches the normal
                    // case.
                    switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK){
                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                            logi("Screen size is identified as: Large screen");
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                            logi("Screen size is identified as: Normal screen");
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_SMALL:
                            logi("Screen size is identified as: Small screen");
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                            logi("Screen size is identified as: Extra large screen");
                            break;
                        // SCREENLAYOUT_SIZE_UNDEFINED and any other size value land here.
                        default:
                            logi("Screen size is neither large, normal or small");

                    }
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when an active network exists and reports connected; a null context, a
     * missing ConnectivityManager or any exception gives false, and the null-context case is
     * logged through the exception thrown here.
     */
    public static boolean isNetworkAvailable( Context context) {
        try {

            if (null == context) {
                throw new Exception("Attempting to check network availability without context!");
            }
            ConnectivityManager cm = (ConnectivityManager)context
                    .getSystemService(CONNECTIVITY_SERVICE);
            if (null != cm)
            {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return  (null != activeNetwork && activeNetwork.isConnected());
            } else {
                return false;
            }
        }catch (Exception e){
            Log.e("CliqqApp", null, e);
            return false;
        }
    }

    /**
     * Both overloads delegate to isNetworkAvailable and differ only in whether a custom reason is
     * passed to NoNetworkException.
     */
    public static void ensureNetworkIsAvailable(Context context, String customReason) throws NoNetworkException {
        if(!isNetworkAvailable(context)) {
            throw new NoNetworkException(context, customReason);
        }
    }

    public static void ensureNetworkIsAvailable(Context context)
            throws NoNetworkException {
        if (!isNetworkAvailable(context)) {
            throw new NoNetworkException(context);
        }
    }



    /**
     * Saves variable to preferences
     */
    public static void saveToPref(Context ctx, String name, String value) {
        // apply writes to disk asynchronously, so the method returns before the value is
        // persisted, though later reads in the same process already see it.
        SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(name, value);
        edit.apply();
    }

    /**
     * Reads variable from preferences
     * 
     * @param defaultValue in case the name does not exist
     */
    public static String readFromPref(Context ctx, String name,
            String defaultValue) {
        // Uses the same private "Cliqq" file as saveToPref, so only values stored through that
        // file are found.
        SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        return pref.getString(name, defaultValue);
    }


    private void logi(String info) {
        Log.i(this.getClass().getSimpleName(), info);
    }

    /**
     * Creates the tracker lazily from the global_tracker XML configuration on the first call and
     * reuses it afterwards; synchronized so concurrent first calls build only one.
     */
    public synchronized Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }
        return sTracker;
    }

    /**
     * Checks the given activity directly rather than the static flag: false once it is finishing
     * or destroyed, true otherwise.
     */
    public static Boolean isActivityVisible(Activity activity) {
        if(activity.isFinishing())
            return false;
        else if (activity.isDestroyed())
            return false;
        return true;
    }

}
