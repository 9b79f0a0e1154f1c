/*
 * Supplies one shared link movement method whose static fields hold the tracking context passed to
 * setup; each later call to setup replaces that context for every user of the instance. It also
 * defines a background task that opens an HTTP connection to a fixed shop address, prints the
 * response code, and reports an IOException to the CleverTap error handler with an
 * internet_connection tag.
 */
package com.soldevex.loyalty.CustomClasses;

import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TrackerMovementMethod extends LinkMovementMethod{
    private static TrackerMovementMethod sInstance;
    private static Tracker tracker;
    private static String screenName;
    private static String campaignData;
    private static CleverTapAPI cleverTapAPI;
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Creates the instance on the first call and returns that same object after that; it does not
     * reset the static context fields.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new TrackerMovementMethod();

        return sInstance;
    }

    /**
     * Stores the tracking context and returns the shared instance.
     */
    public static MovementMethod setup(String screenName,
                                       String campaignData,
                                       Tracker tracker,
                                       FirebaseAnalytics firebaseAnalytics,
                                       CleverTapAPI cleverTapAPI) {

        // These are static, so each setup call overwrites the context for all text views already
        // using the shared instance.
        TrackerMovementMethod.screenName = screenName;
        TrackerMovementMethod.campaignData = campaignData;
        TrackerMovementMethod.tracker = tracker;
        TrackerMovementMethod.cleverTapAPI = cleverTapAPI;
        TrackerMovementMethod.firebaseAnalytics = firebaseAnalytics;
        return getInstance();
    }

    private void checkInternetConn() {
        checkInternetConnTask task = new checkInternetConnTask();
        task.execute();
    }

    public static class checkInternetConnTask extends AsyncTask<Void, Void, Void> {

        /**
         * Private, so only code inside TrackerMovementMethod can create the task, as
         * checkInternetConn does.
         */
        private checkInternetConnTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                URL url = new URL("https://shop.example/?utm_source=mobile-app&utm_medium=android");
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and waits for the reply; any status, even 404,
                // counts as reached and is only printed.
                int code = huc.getResponseCode();
                System.out.println("INTERNET STATUS: " + code);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // The static task holds no Context, so it takes the application context from the
                // Facebook SDK.
                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                        "App_PWARedirect_E_FailedPath",
                        null,
                        "internet_connection",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        FacebookSdk.getApplicationContext()
                );
                e.printStackTrace();
            }
            // A Void task has no value to give back, so null is its only possible result.
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

        }
    }
}
