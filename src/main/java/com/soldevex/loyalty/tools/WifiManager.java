/*
 * Drives login, logout, sign-in checks and data-usage lookups for a hotspot whose SSID matches one
 * of three fixed names. connect fetches the portal page, and retrieveChapDetails picks one of two
 * paths. In the CHAP path, a challenge goes to the backend for credentials and loginToWifi posts
 * them. In the gateway path, gateway fields go to the backend for a token, and
 * loginToRuigiWifiRequest submits it. State is shared only through CacheManager keys:
 * "is_login_to_radius_wifi" chooses the logout path, and the eight gateway keys saved after a
 * gateway login are what logoutToRuijie and hasRuijieDetails need. Results reach callers through
 * Done.done or Done.error with one of the ERROR_ codes.
 */
package com.soldevex.loyalty.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.DontCareWhenDone;
import com.soldevex.loyalty.Models.facade.Wifi;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.service.CliqqService;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.response.RuigiTokenResponse;
import com.soldevex.loyalty.tools.httprequest.response.WifiUsernameAndPasswordResponse;
import com.soldevex.loyalty.tools.httprequest.response.lotto.WiFiRuigiUsageResponse;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiManager {
    /**
     * Compared case-insensitively with the current SSID by isConnectedToWifi; any of the three
     * counts as the hotspot.
     */
    public static final String SSID = "CLiQQ WiFi";
    public static final String SSIDII = "CLiQQ_MACC";
    public static final String SSIDIII = "CLiQQ Wi-Fi";
    /**
     * Codes passed to Done.error. LOGIN1 means the login page or its fields could not be read,
     * LOGIN2 means the credential or token request failed, and LOGIN3 means the final login
     * failed.
     */
    public static final int ERROR_ON_SSID = 0;
    public static final int ERROR_ON_LOGIN1 = 1;
    public static final int ERROR_ON_LOGIN2 = 2;
    public static final int ERROR_ON_LOGIN3 = 3;
    public static final int ERROR_NO_AVAILABLE_DATA = 4;
    public static final int ERROR_ON_LOGOUT = 5;
    /**
     * Created lazily by getInstance; every other member is static and does not use it.
     */
    private static WifiManager instance;
    /**
     * Shared by all callbacks to add breadcrumb logs and record caught exceptions.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * True only when all eight gateway keys written after a successful gateway login are present
     * and "ip" is non-empty. After a gateway logout the keys hold "" rather than null, so the "ip"
     * emptiness test is what makes this false again.
     */
    private static boolean hasRuijieDetails(){
        String ip = CacheManager.get("ip");
        String mac = CacheManager.get("mac");
        String address = CacheManager.get("address");
        String port = CacheManager.get("port");
        String host = CacheManager.get("host");
        String gwsn = CacheManager.get("gwsn");
        String gwid = CacheManager.get("gwid");
        String ruijietoken = CacheManager.get("ruijietoken");

        if (ip == null || mac == null || address == null || port == null
                || host == null || gwsn == null || gwid == null || ruijietoken == null ){

            return false;
        }
        else {
            // The other seven keys are checked for null only, so an empty "mac" or "host" still
            // passes when "ip" is set.
            return !ip.isEmpty();
        }

    }

    /**
     * Sends the six-argument gateway logout with the cached token and gateway ids. Success is a
     * literal "OK" body, which clears usage and all eight gateway keys. The listener's done is
     * called after any HTTP response, including a non-"OK" body; only a transport error reports
     * ERROR_ON_LOGOUT.
     */
    private static void temporaryLogoutToRuigiWIfi(final Done listener, Context context){
        String ip = CacheManager.get("ip");
        String mac = CacheManager.get("mac");
        String host = CacheManager.get("host");
        String gwsn = CacheManager.get("gwsn");
        String gwid = CacheManager.get("gwid");
        String ruijietoken = CacheManager.get("ruijietoken");
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);
                // Only "OK" in any letter case counts as logged out; any other body keeps the
                // cached gateway details.
                if ("OK".equalsIgnoreCase(response)){
                    CacheManager.put("wifi_data_usage", String.valueOf(0));
                    crashlytics.log("Successfully logged out from ruijie wifi");
                    CacheManager.put("ip", "");
                    CacheManager.put("mac", "");
                    CacheManager.put("address", "");
                    CacheManager.put("port", "");
                    CacheManager.put("host", "");
                    CacheManager.put("ruijietoken", "");
                    CacheManager.put("gwsn", "");
                    CacheManager.put("gwid", "");
                }
                else {
                    crashlytics.log("Error logging out from ruijie wifi");
                }
                // Runs for both the "OK" and the non-"OK" branch, so done does not mean the logout
                // succeeded.
                listener.done();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.error(ERROR_ON_LOGOUT);
            }
        };

        CliqqAPI.getInstance(context).logoutToRuigiWifiRequest(host, ruijietoken, gwsn, gwid, ip, mac, responseListener, errorListener);
    }

    /**
     * Asks the RADIUS status page for usage first. If that request fails, it falls back to the
     * gateway usage inquiry when "mac", "gwsn" and "gwid" are cached. listener receives only the
     * raw status page. actualdataListener receives consumed bytes, and on the fallback path it is
     * called twice: first with zero from the error handler, then with the gateway result. Either
     * listener may be null.
     */
    public static void getWifiDataUsage(final Response.Listener<String> listener,
                                        final Response.Listener<BigDecimal> actualdataListener, final Context context){
        final Response.Listener<WiFiRuigiUsageResponse> usageResponseListener = new Response.Listener<WiFiRuigiUsageResponse>() {
            @Override
            public void onResponse(WiFiRuigiUsageResponse response) {
                // A missing body or missing downloadLimit is taken to mean the gateway is not
                // metering this client, so the RADIUS flag is set to true and zero usage is
                // reported.
                if (response == null || response.downloadLimit == null) {
                    CacheManager.put("is_login_to_radius_wifi", "true");
                    if (actualdataListener != null)
                        actualdataListener.onResponse(BigDecimal.ZERO);
                }
                else{
                    CacheManager.put("is_login_to_radius_wifi", "false");
                    // A null outgoing count is treated as zero bytes so the BigDecimal parsing
                    // below cannot fail on it.
                    if (response.outgoing == null) response.outgoing = "0";
                    try {
                        // The cast requires an activity context. Any other context throws inside
                        // this try, so "wifi_balance" is left unchanged while usage is still
                        // cached below.
                        String bytesLimit = Wifi.getDownloadLimitInBytes(((CliqqActivity)context).getHelper());

                        // Remaining bytes equal the limit minus outgoing bytes, e.g. a limit of
                        // 1073741824 minus 73741824 used leaves 1000000000, which bytesToMb
                        // converts before caching.
                        BigDecimal bytes = new BigDecimal(bytesLimit).subtract(new BigDecimal(response.outgoing));
                        CacheManager.put("wifi_balance", Wifi.bytesToMb(bytes).toPlainString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Usage is cached in the converted form, while actualdataListener gets the raw
                    // byte count.
                    CacheManager.put("wifi_data_usage", Wifi.bytesToMb(response.outgoing).toPlainString());
                    if (actualdataListener != null) actualdataListener.onResponse(new BigDecimal(response.outgoing));
                }
            }
        };

        final Response.ErrorListener errorListener2 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed gateway inquiry sets the flag back to true, so a later logout goes
                // through logoutToRadius.
                CacheManager.put("is_login_to_radius_wifi", "true");
                if (actualdataListener != null) actualdataListener.onResponse(BigDecimal.ZERO);
            }
        };

        // A successful status page means a RADIUS session, so the flag is set before the page is
        // parsed.
        Response.Listener<String> capturedListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CacheManager.put("is_login_to_radius_wifi", "true");
                if (listener != null) listener.onResponse(response);
                // getConsumedData returns zero instead of throwing when the page has no usage row,
                // so the cache and listener always receive a number.
                BigDecimal bigDecimal = getConsumedData(response);
                CacheManager.put("wifi_data_usage", Wifi.bytesToMb(bigDecimal.toPlainString()).toPlainString());
                if (actualdataListener != null) actualdataListener.onResponse(bigDecimal);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("CLiQQ WiFi", null, error);
                // The flag is set to false before the fallback, so logout picks the gateway path
                // unless the fallback's outcome sets it back.
                CacheManager.put("is_login_to_radius_wifi", "false");
                if (actualdataListener != null) actualdataListener.onResponse(BigDecimal.ZERO);

                // Radius inquiry failed; fall back to the Ruijie usage inquiry if its details are cached
                String mac = CacheManager.get("mac");
                String gwsn = CacheManager.get("gwsn");
                String gwid = CacheManager.get("gwid");
                if (mac != null && gwsn != null && gwid != null){
                    CliqqAPI.getInstance(context).inquireRuigiWifiDataUsage(gwsn, gwid, mac, usageResponseListener, errorListener2);
                }
            }
        };

        // Only the RADIUS inquiry is sent up front; the gateway inquiry is sent only from the
        // error handler above.
        CliqqAPI.getInstance(context).inquireWifiDataUsage(capturedListener, errorListener);
    }

    /**
     * Answers through listener, not a return value. When the SSID does not match, or any exception
     * occurs before the task starts, it replies false on the calling thread. Otherwise it replies
     * later, after the internet probe. Every path also stores the answer under "wifi_signed_in".
     */
    public static void isSignedIn(final Response.Listener<Boolean> listener, final Context context){
        try {
            if (isConnectedToWifi(context)) {

                // The probe in isConnectedToInternet opens an HTTP connection, so it runs on the
                // thread pool and reports back in onPostExecute.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        return isConnectedToInternet(context);
                    }
                    @Override
                    protected void onPostExecute(Boolean connectedToInternet) {
                        // A null result is treated the same as no internet.
                        if (connectedToInternet == null || !connectedToInternet) {
                            setSignedInToWiFiCache(false);
                            listener.onResponse(false);
                        } else {
                            setSignedInToWiFiCache(true);
                            listener.onResponse(true);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                setSignedInToWiFiCache(false);
                listener.onResponse(false);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            crashlytics.log(e.getMessage());

            setSignedInToWiFiCache(false);
            listener.onResponse(false);
        }
    }

    /**
     * Boolean.valueOf returns false for null or any text other than "true", so a never-written key
     * reads as not signed in.
     */
    public static Boolean isSignedInToWiFiCache(){
        return Boolean.valueOf(CacheManager.get("wifi_signed_in"));
    }

    private static void setSignedInToWiFiCache(boolean bool){
        CacheManager.put("wifi_signed_in", String.valueOf(bool));
    }

    private static JSONObject getUrlVars(String url) {
        JSONObject params = new JSONObject();
        String[] urlParts = url.split("&");
        for (String part : urlParts  ) {
            String[] param = part.split("=");
            if (param.length == 2) {
                String paramKey = param[0];
                String paramValue = param[1];
                try {
                    params.put(paramKey, paramValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return params;
    }

    /**
     * Handles a portal reply that redirects from a script. The page must contain exactly one "?";
     * otherwise null is returned. The query string after it, up to the first single quote, is
     * parsed into a key/value object.
     */
    private static JSONObject getRuigieDetails(String pageResponse){
        JSONObject ruigiDetails = null;
        String[] split2CommaInHeader = pageResponse.split("\\?");
        if(split2CommaInHeader.length == 2){
            String body = split2CommaInHeader[1];
            // query string runs up to the closing single quote
            int indexOfsingleQuote = body.indexOf("'");
            String urlVar = body.substring(0, indexOfsingleQuote);
            System.out.println("RUIGIE DETAILS" + " ----------------------------"+urlVar);
            ruigiDetails = getUrlVars(urlVar);
        }
        return ruigiDetails;
    }

    /**
     * Reads the "bytes up/down:" table cell and returns the second figure, the part after "/", in
     * bytes. For example, "12.3 MiB / 2 GiB" gives parts[1] " 2 GiB", then "2" and "GiB", so 2 ×
     * 1073741824 = 2147483648. A unit other than GiB, MiB or KiB keeps multiplier 1. A missing row
     * or any parse exception gives zero.
     */
    private static BigDecimal getConsumedData(String pageResponse){

        try {
            // The greedy group runs to the last "</td></tr>" on the same line, so the cell must be
            // the last one on its line for the split below to see only the figures.
            Pattern p = Pattern.compile("bytes up/down:</td><td>(.*)</td></tr>");
            Matcher m = p.matcher(pageResponse);
            String consumedDataStr = null;
            if (m.find()) {
                consumedDataStr = m.group(1);
                System.out.println("CONSUMED DATA" + " ----------------------------" + m.group(1));
            }
            if (consumedDataStr != null){
                BigDecimal data = new BigDecimal(0);
                String[] parts = consumedDataStr.split("/");
                String consumedDataStr1 = parts[1];
                String[] parts1 = consumedDataStr1.trim().split(" ");
                data = new BigDecimal(parts1[0]);
                String uom = parts1[1];
                BigDecimal multiplier = BigDecimal.ONE;
                // Units are matched case-insensitively in powers of 1024, e.g. "KiB" → 1024, "mib"
                // → 1048576.
                switch (uom.toLowerCase()){
                    case "gib":{
                        multiplier = new BigDecimal("1073741824");
                        break;
                    }
                    case "mib":{
                        multiplier = new BigDecimal("1048576");
                        break;
                    }
                    case "kib":{
                        multiplier = new BigDecimal("1024");
                        break;
                    }
                }
                data = data.multiply(multiplier);

                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        return BigDecimal.ZERO;
    }

    /**
     * Finds the CHAP id in the hidden "chap-id" input. The character class allows only backslashes
     * and digits, and exactly four of them are taken, e.g. value="\012" gives "\012". Returns null
     * when absent, which retrieveChapDetails reads as no CHAP form.
     */
    private static String getChapId(String pageResponse){
        String chapId = null;

        Pattern p = Pattern.compile("chap-id\" value=\"([\\\\\\d]{4})");
        Matcher m = p.matcher(pageResponse);


        if (m.find()) {
            chapId = m.group(1);
            System.out.println("CHAP ID" + " ----------------------------" + m.group(1));
        }
        return chapId;
    }

    /**
     * Takes the first run of 64 characters made only of digits and backslashes anywhere in the
     * page. It is not tied to a named input, so any earlier 64-character digit run would be
     * returned instead.
     */
    private static String getChapChallenege(String pageResponse){
        String chapChallenge = null;

        Pattern p = Pattern.compile("([\\\\\\d]{64})");
        Matcher m = p.matcher(pageResponse);

        if (m.find()) {
            chapChallenge = m.group(1);
            System.out.println("CHAP CHALLENGE" + " ---------------------" + m.group(1));
        }
        return chapChallenge;
    }

    /**
     * Reads the hidden "error" input's value, but only its leading letters, spaces and dots; it
     * stops at any other character. An empty value gives "", and a missing field gives null. The
     * result is used only for logging.
     */
    private static String getError(String pageResponse){
        String error = null;

        Pattern p = Pattern.compile("name=\"error\" value=\"([a-zA-Z .]*)");
        Matcher m = p.matcher(pageResponse);


        if (m.find()) {
            error = m.group(1);
            System.out.println("ERROR MESSAGE" + " ----------------------------" + m.group(1));
        }

        return error;
    }

    /**
     * Letters and digits only, and the closing quote must follow directly, so a value with any
     * other character gives null. After the gateway login, loginToRuigiWifiRequest's handler reads
     * a non-null result here as the form being shown again.
     */
    private static String getGwId(String pageResponse){
        String gwId = null;

        Pattern p = Pattern.compile("gw_id\" value=\"([a-zA-Z0-9]*)\"");
        Matcher m = p.matcher(pageResponse);


        if (m.find()) {
            gwId = m.group(1);
            System.out.println("GW ID" + " ----------------------------" + m.group(1));
        }

        return gwId;
    }

    /**
     * Same pattern as getGwId, applied to the "gw_sn" field.
     */
    private static String getGwSn(String pageResponse){
        String gwSn = null;

        Pattern p = Pattern.compile("gw_sn\" value=\"([a-zA-Z0-9]*)\"");
        Matcher m = p.matcher(pageResponse);

        if (m.find()) {
            gwSn = m.group(1);
            System.out.println("GW SN" + " ----------------------------"+ m.group(1));
        }

        return gwSn;
    }

    private static String getIp(String pageResponse){
        String ip = null;

        // Any attribute name ending in ip followed by `" value="` matches, and the first one in
        // the page wins.
        Pattern p = Pattern.compile("ip\" value=\"([a-zA-Z0-9.]*)\"");
        Matcher m = p.matcher(pageResponse);


        if (m.find()) {
            ip = m.group(1);
            System.out.println("IP" + " ----------------------------"+ m.group(1));
        }

        return ip;
    }

    private static String getMac(String pageResponse){

        String mac = null;

        // Matches only when the tag reads exactly `input type="hidden" name="mac"` in that order
        // and spacing.
        Pattern p = Pattern.compile("input type=\"hidden\" name=\"mac\" value=\"([a-zA-Z0-9:]*)\"");
        Matcher m = p.matcher(pageResponse);


        if (m.find()) {
            mac = m.group(1);
            System.out.println("MAC" + " ----------------------------" + m.group(1));
        }

        return mac;
    }

    private static String getAddress(String pageResponse){

        String address = null;

        // Digits and dots only, so a host name here yields null and the whole gateway path fails
        // with ERROR_ON_LOGIN1.
        Pattern p = Pattern.compile("gw_address\" value=\"([0-9.]*)\"");
        Matcher m = p.matcher(pageResponse);


        if (m.find()) {
            address = m.group(1);
            System.out.println("GW ADDRESS" + " ----------------------------" + m.group(1));
        }

        return address;
    }

    private static String getPort(String pageResponse){

        String port = null;

        // Exactly four digits are required; a port such as 80 or 20000 yields null and stops the
        // gateway login.
        Pattern p = Pattern.compile("gw_port\" value=\"([0-9]{4})\"");
        Matcher m = p.matcher(pageResponse);


        if (m.find()) {
            port = m.group(1);
            System.out.println("GW PORT" + " ----------------------------" + m.group(1));
        }

        return port;
    }

    private static String getHost(String pageResponse){

        String host = null;

        // Requires the same exact hidden-input layout as getMac; letters, digits, dots and colons
        // are allowed.
        Pattern p = Pattern.compile("input type=\"hidden\" name=\"host\" value=\"([a-zA-Z0-9.:]*)\"");
        Matcher m = p.matcher(pageResponse);


        if (m.find()) {
            host = m.group(1);
            System.out.println("HOST" + " ----------------------------" + m.group(1));
        }

        return host;
    }

    /**
     * Final step of the CHAP path. It posts the credentials and treats any reply that no longer
     * contains both a chap id and a challenge as success. On success it marks the session as
     * RADIUS so that logout later takes logoutToRadius.
     */
    private static void loginToWifi(final Done listener, String username, String password, Context context){
        ResponseListenerAdapter responseListener = new ResponseListenerAdapter() {
            @Override
            public void onReceiveResponse(Object response) {
                String resp = response.toString();

                String chapId = getChapId(resp);
                String chapChallenge = getChapChallenege(resp);

                System.out.println(resp);
                // Seeing the chap form again means the login did not go through
                if ( chapId != null && chapChallenge != null){
                    String errorMessage = getError(resp);
                    loge("I was expecting to be logged in; found chap ID and challenge again. Log in failed at step 3.");
                    crashlytics.log(errorMessage);
                    crashlytics.log( "I was expecting to be logged in; found chap ID and challenge again. Log in failed at step 3.");

                    listener.error(ERROR_ON_LOGIN3);
                }
                else {

                    // Setting this flag is what sends a later logout through logoutToRadius rather
                    // than logoutToRuijie.
                    CacheManager.put("is_login_to_radius_wifi", "true");
                    listener.done();
                }
            }

            @Override
            public void onReceiveErrorResponse(VolleyError error) {
                loge("Error at WiFi Step 3 - "+ error.getLocalizedMessage(), error);
                listener.error(ERROR_ON_LOGIN3);
            }
        };

        // The same adapter serves as both success and error listener, so its two callbacks split
        // the outcomes.
        CliqqAPI.getInstance(context).postWifiConnectRequest(username,password, responseListener, responseListener);
    }

    /**
     * Decides which login path the portal page needs. An already-logged-in page calls done
     * immediately. A CHAP form leads to requestForWifiUsernameAndPassword. Otherwise, seven
     * gateway fields are read either from a script redirect's query string or from hidden inputs.
     * If all are found, a token is requested and then the gateway login is sent. Missing fields
     * end with ERROR_ON_LOGIN1.
     */
    private static void retrieveChapDetails(final Done listener, final Object pageResponse, final Context context) {

        final String response = pageResponse.toString();

        if ( response.contains("You are logged in") ){
            listener.done();
            return;
        }

        // A failure to show the toast is only printed, so the login continues regardless.
        try {
            Toast.makeText(context, "Signing in to CLIQQ WIFI. Please wait.", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        String GW_ADDRESS = null;
        String MAC = null;
        String IP = null;
        String PORT = null;
        String HOST = null;
        String GW_ID = null;
        String GW_SN = null;
        String chapId = getChapId(response);
        String chapChallenge = getChapChallenege(response);

        // Both CHAP values are needed; with only one of them the page is handled by the gateway
        // parsing below.
        if (chapId != null && chapChallenge != null){
            requestForWifiUsernameAndPassword(listener, chapId, chapChallenge, context);
        }
        else {

            JSONObject ruigiDetails = null;

            // A script in the page is taken to be a redirect carrying the details in its URL.
            // Plain forms fall through to the hidden-input extractors.
            if (response.contains("<script>")){
                ruigiDetails = getRuigieDetails(response);
                try {

                    if (ruigiDetails != null) {
                        GW_ID = ruigiDetails.getString("gw_id");
                        GW_SN = ruigiDetails.getString("gw_sn");
                        IP = ruigiDetails.getString("ip");
                        MAC = ruigiDetails.getString("mac");
                        GW_ADDRESS = ruigiDetails.getString("gw_address");
                        PORT = ruigiDetails.getString("gw_port");
                        HOST = ruigiDetails.getString("ip");
                    }

                } catch (JSONException e) {
                    // A key missing from the query string throws here and leaves the remaining
                    // fields null, which ends in ERROR_ON_LOGIN1 below.
                    e.printStackTrace();
                }
            }
            else {
                GW_ID = getGwId(response);
                GW_SN = getGwSn(response);
                IP = getIp(response);
                MAC = getMac(response);
                GW_ADDRESS = getAddress(response);
                PORT = getPort(response);
                HOST = getHost(response);
            }


            // All seven must be present. A single null, such as a port that is not four digits,
            // skips the token request entirely.
            if (GW_ID != null && GW_SN != null && IP != null && MAC != null && GW_ADDRESS != null && PORT != null && HOST != null) {
                // Copies into final locals so the nested listeners can capture them.
                final String finalGW_SN = GW_SN;
                final String finalGW_ID = GW_ID;
                final String finalIP = IP;
                final String finalMAC = MAC;
                final String finalGW_ADDRESS = GW_ADDRESS;
                final String finalPORT = PORT;
                final String finalHOST = HOST;

                Response.Listener<RuigiTokenResponse> getRuigiTokenListener = new Response.Listener<RuigiTokenResponse>() {

                    @Override
                    public void onResponse(RuigiTokenResponse response) {
                        // A reply without a token is a step-2 failure; its message is logged and
                        // ERROR_ON_LOGIN2 is reported.
                        if (response.wifiAccessToken == null) {
                            String errorMessage = "Ruigi details are invalid." + response.message;
                            crashlytics.log(errorMessage);
                            loge(errorMessage + "\nError message: " + response.message);
                            listener.error(ERROR_ON_LOGIN2);
                        } else {
                            System.out.println("TOKEN" + "------------------------" + "received");

                            final String ruijietoken = response.wifiAccessToken;

                            Pattern testForIP = Patterns.IP_ADDRESS;
                            Matcher hostIsAnIP = testForIP.matcher(finalGW_ADDRESS);

                            String host = finalGW_ADDRESS;

                            // Use the client IP when the gateway address is not an IP
                            if ( ! hostIsAnIP.matches() ){
                                host = finalIP;
                            }
                            CliqqAPI.getInstance(context).loginToRuigiWifiRequest(host, finalPORT, response.wifiAccessToken,
                                    new Response.Listener<String>() {
                                        public void onResponse(String response) {
                                            new NetcoreUtils().trackEvent("Wifi_Login");

                                            // If the reply still carries a gw_id field, the login
                                            // form came back, so the attempt is reported as
                                            // failed.
                                            String gwId = getGwId(response);
                                            System.out.println(response);
                                            if (gwId != null){
                                                String errorMessage = getError(response);
                                                loge("I was expecting to be logged in; found gw id again. Log in failed at step 3.");
                                                crashlytics.log(errorMessage);
                                                crashlytics.log( "I was expecting to be logged in; found gw id again. Log in failed at step 3.");

                                                listener.error(ERROR_ON_LOGIN3);
                                            }
                                            else {
                                                // These eight keys are exactly what hasRuijieDetails
                                                // checks and what the gateway logout paths read, so
                                                // all must be written before done.
                                                CacheManager.put("ip", finalIP);
                                                CacheManager.put("mac", finalMAC);
                                                CacheManager.put("address", finalGW_ADDRESS);
                                                CacheManager.put("port", finalPORT);
                                                CacheManager.put("host", finalHOST);
                                                CacheManager.put("ruijietoken", ruijietoken);
                                                CacheManager.put("gwsn", finalGW_SN);
                                                CacheManager.put("gwid", finalGW_ID);
                                                listener.done();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            loge("Error at WiFi Step 3 - " + error.getLocalizedMessage(), error);
                                            listener.error(ERROR_ON_LOGIN3);
                                        }
                                    }
                            );
                        }
                    }
                };

                // A transport failure on the token request counts as step 2, matching the CHAP
                // credential request.
                Response.ErrorListener getRuigiTokenErrorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loge("Error at WiFi Step 2 - " + error.getLocalizedMessage(), error);
                        listener.error(ERROR_ON_LOGIN2);
                    }
                };

                CliqqAPI.getInstance(context).getRuigiTokenRequest(finalGW_SN, finalGW_ID, finalIP, finalMAC,
                        getRuigiTokenListener, getRuigiTokenErrorListener);

            } else {
                // Reached when the page had neither a usable CHAP pair nor all seven gateway
                // fields.
                crashlytics.log("You were not able to log in because the chap/ruigi details were not found on the CLiQQ WiFi log in page.");
                loge("You were not able to log in because the chap/ruigi details were not found on the CLiQQ WiFi log in page.");
                listener.error(ERROR_ON_LOGIN1);
            }
        }
    }

    /**
     * Logs at error level under the class's simple name; e may be null.
     */
    private static void loge(String message, Exception e){
        Log.e(WifiManager.class.getSimpleName(), message, e);
    }

    private static void loge(String message){
        loge(message, null);
    }

    /**
     * getCurrentSSID returns null when not on a connected Wi-Fi network, and
     * equalsIgnoreCase(null) is false, so that case returns false.
     */
    public static boolean isConnectedToWifi(Context context){
        String wifiSSID = getCurrentSSID(context);

        if (WifiManager.SSID.equalsIgnoreCase(wifiSSID) || WifiManager.SSIDII.equalsIgnoreCase(wifiSSID)
                || WifiManager.SSIDIII.equalsIgnoreCase(wifiSSID) ){
            return  true;
        }
        return false;
    }

    /**
     * Chooses the logout by the "is_login_to_radius_wifi" flag: exactly "true" in any case goes to
     * RADIUS, and anything else, including a missing key, goes to the gateway logout. Off the
     * hotspot SSID it reports ERROR_ON_SSID without sending a request.
     */
    public static void logout(final Done done, final Context context){

        boolean isConnectedToWiFi = isConnectedToWifi(context);
        String isLoginToRadius = CacheManager.get("is_login_to_radius_wifi");
        if (isConnectedToWiFi) {
            if ( "true".equalsIgnoreCase(isLoginToRadius) ){
                logoutToRadius(done, context);
            }
            else {
                logoutToRuijie(done, context);
            }
        }
        else {
            done.error(ERROR_ON_SSID);
        }
    }

    /**
     * Any HTTP reply counts as logged out: it clears the RADIUS flag and the cached usage before
     * calling done.
     */
    private static void logoutToRadius(final Done done, final Context context){
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CacheManager.put("is_login_to_radius_wifi", "false");
                CacheManager.put("wifi_data_usage", String.valueOf(0));
                done.done();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                if ( error.getLocalizedMessage() != null ){
                    Log.e("Radius Logout", error.getLocalizedMessage());
                }
                // Only transport errors reach here; the flag and usage are left as they were.
                done.error(ERROR_ON_LOGOUT);
            }
        };

        CliqqAPI.getInstance(context).logoutToWifiRequest(responseListener, errorListener);
    }

    /**
     * Needs the cached gateway details; without them it skips the request and reports
     * ERROR_ON_LOGOUT. Every failure branch also fires logoutToRadius with a DontCareWhenDone,
     * whose result is ignored, so a RADIUS session is ended too. Only an empty reply followed by a
     * negative internet check counts as success.
     */
    private static void logoutToRuijie(final Done listener, final Context context){
        if (hasRuijieDetails()){
            String ip = CacheManager.get("ip");
            String mac = CacheManager.get("mac");
            String host = CacheManager.get("host");
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Only an empty body leads to the success check below; any non-empty body is
                    // handled as a failed logout.
                    if ( "".equalsIgnoreCase(response) ) {
                        // Still having internet on the hotspot means the logout did not take effect
                        new AsyncTask<Void, Void, Boolean>() {
                            // isConnectedToInternet blocks on a network call, so this check runs
                            // on the thread pool.
                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                try{
                                    // If the probe throws, null is returned, and onPostExecute
                                    // treats null as logged out.
                                    return isConnectedToWifi(context) && isConnectedToInternet(context);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean status) {
                                if (status != null && status) {
                                    crashlytics.log("Error logging out from ruijie wifi");
                                    System.out.println("Error logging out from ruijie wifi");
                                    listener.error(ERROR_ON_LOGOUT);
                                }
                                else {
                                    System.out.println("Successful in logging out from ruijie wifi");
                                    CacheManager.put("wifi_data_usage", String.valueOf(0));
                                    crashlytics.log("Successfully logged out from ruijie wifi");
                                    // Writing "" rather than removing the keys makes
                                    // hasRuijieDetails return false on its "ip" check.
                                    CacheManager.put("ip", "");
                                    CacheManager.put("mac", "");
                                    CacheManager.put("address", "");
                                    CacheManager.put("port", "");
                                    CacheManager.put("host", "");
                                    CacheManager.put("ruijietoken", "");
                                    CacheManager.put("gwsn", "");
                                    CacheManager.put("gwid", "");

                                    // Fired without waiting, so done may reach the caller before
                                    // this RADIUS logout finishes.
                                    logoutToRadius(new DontCareWhenDone(), context);

                                    listener.done();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        // A non-empty reply is logged here as a null response, but the case is
                        // still a failed logout.
                        Log.e("Ruijie WiFi logout", "Null Response");
                        crashlytics.log("Error logging out from ruijie wifi");
                        logoutToRadius(new DontCareWhenDone(), context);
                        listener.error(ERROR_ON_LOGOUT);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener(){

                @Override
                public void onErrorResponse(VolleyError error) {
                    if ( error.getLocalizedMessage() != null ){
                        Log.e("Ruijie WiFi logout", error.getLocalizedMessage());
                    }
                    logoutToRadius(new DontCareWhenDone(), context);
                    listener.error(ERROR_ON_LOGOUT);
                }
            };

            // Uses the three-argument overload with the cached host, ip and mac; the token and
            // gateway ids are not sent.
            CliqqAPI.getInstance(context).logoutToRuigiWifiRequest(host, ip, mac, responseListener, errorListener);
        }
        else {
            Log.e("Ruijie WiFi logout", "No Ruijie Details");
            logoutToRadius(new DontCareWhenDone(), context);
            listener.error(ERROR_ON_LOGOUT);
        }
    }

    /**
     * Step 2 of the CHAP path. It sends the chap id and challenge to the backend, and the
     * credentials it gets back go to loginToWifi. A null username or password in the reply, or a
     * transport error, reports ERROR_ON_LOGIN2.
     */
    private static void requestForWifiUsernameAndPassword(final Done listener, final String chapId, final String chapChallenge, final Context context){
        ResponseListenerAdapter<WifiUsernameAndPasswordResponse> getWifiUsernameAndPassListener = new ResponseListenerAdapter<WifiUsernameAndPasswordResponse>() {
            @Override
            public void onReceiveResponse(WifiUsernameAndPasswordResponse jsonResponse) {
                final String username = jsonResponse.radiusUsername;
                final String password = jsonResponse.radiusPassword;

                if (username == null || password == null) {
                    // The password itself is never written to the log, only "****" or null.
                    String message = "Username:password pair \"" + username + ":" + (password == null ? null : "****") + "\" is invalid.";
                    crashlytics.log(message);
                    loge(message + "\nError message: " + jsonResponse.message);
                    listener.error(ERROR_ON_LOGIN2);
                }
                else {
                    // Both values are upper-cased before posting; loginToWifi sends them as given.
                    loginToWifi(listener, username.toUpperCase(), password.toUpperCase(), context);
                }
            }

            @Override
            public void onReceiveErrorResponse(VolleyError error) {
                loge("Error at WiFi Step 2 - "+ error.getLocalizedMessage(), error);
                listener.error(ERROR_ON_LOGIN2);
            }
        };
        CliqqAPI.getInstance(context).getWifiUserPassRequest(chapId, chapChallenge,
                getWifiUsernameAndPassListener, getWifiUsernameAndPassListener);
    }

    /**
     * Entry point for logging in. It first caches the gateway IP. Then it checks the data balance
     * before the SSID, so lacking data is reported even when off the hotspot. Only after both
     * checks pass is the portal page requested. With an activity context the request is sent only
     * when the "wifi_preference" config reads "true"; otherwise, or if reading it throws, neither
     * done nor error is called from here.
     */
    public static void connect(final Done listener, final Context context){
        // Its return value is unused; the call only refreshes the "gateway" cache key.
        getGateway(context);

        boolean hasDataAvailable = checkIfHasDataAvailable(context);

        final boolean isConnectedToWiFi = isConnectedToWifi(context);

        if ( ! hasDataAvailable ){
            loge("You currently do not have any data usage left. Please Add WiFi Credits " +
                    "before connecting to CLiQQ WiFi.");
            listener.error(ERROR_NO_AVAILABLE_DATA);
        }
        else if ( ! isConnectedToWiFi ){
            loge("Error at WiFi - Please connect to the correct WiFi network.");
            listener.error(ERROR_ON_SSID);
        }
        else {
            // The page goes to retrieveChapDetails on success. On failure, the error handling
            // below runs on a new thread.
            ResponseListenerAdapter<String> responseListener = new ResponseListenerAdapter<String>() {
                @Override
                public void onReceiveResponse(final String pageResponse) {
                    retrieveChapDetails(listener, pageResponse, context);
                }

                @Override
                public void onReceiveErrorResponse(VolleyError e) {

                    // On failure, the captive portal redirect URL is taken from the connection error message
                    new Thread(() -> {
                        try {
                            // If this plain fetch succeeds, no portal address is obtained, and
                            // ERROR_ON_LOGIN1 is reported from the background thread.
                            URL url = new URL("http://google.com");

                            URLConnection con = url.openConnection();

                            System.out.println("Orignal URL: " + con.getURL());
                            con.connect();

                            System.out.println("Connected URL: " + con.getURL());
                            InputStream in = con.getInputStream();

                            System.out.println("Redirected URL: " + con.getURL());
                            in.close();
                            loge("Error at WiFi Step 1 - Could not access the log in page.");
                            listener.error(ERROR_ON_LOGIN1);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            // The exception's message is handed on as the address to load, so
                            // callRuijie depends on what that message contains.
                            callRuijie(context, listener, e2.getMessage());
                        }
                    }).start();
                }
            };
            if (context instanceof CliqqActivity) {
                try{
                    CliqqActivity activity = (CliqqActivity) context;

                    // Boolean.valueOf gives false for a missing config value, which suppresses the
                    // request.
                    boolean isWFPreferred = Boolean.valueOf(activity.getHelper().getConfig("wifi_preference"));

                    if ( isWFPreferred ){
                        CliqqAPI.getInstance(activity).getWifiConnectRequest(responseListener, responseListener);
                    }
                }
                catch (ClosedDatabaseHelperException ex){
                    crashlytics.recordException(ex);
                    ex.printStackTrace();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            else {
                CliqqAPI.getInstance(context).getWifiConnectRequest(responseListener, responseListener);
            }

        }
    }

    private static void callRuijie(final Context context, final Done listener, final String errorResponse){
        try {
            String uri = errorResponse.replace(" ", "%20");
            CliqqAPI.getInstance(context).accessGoogleRequest(uri, new Response.Listener<String>(){

                @Override
                public void onResponse(String response) {
                    retrieveChapDetails(listener, response, context);
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            loge("Error at WiFi Step 1 - Could not access the log in page.", e);
                            listener.error(ERROR_ON_LOGIN1);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
            listener.error(ERROR_ON_LOGIN1);
        }
    }

    private static String intToIp(int i) {
        return  (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Reads the DHCP gateway, caches it as "gateway" and returns it. A null system service or
     * DhcpInfo raises a NullPointerException, which is logged and gives null without updating the
     * cache.
     */
    public static String getGateway(Context context)
    {
        try {
            android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String gateway = intToIp(wifiManager.getDhcpInfo().gateway);
            CacheManager.put("gateway", gateway);
            return gateway;

        }
        catch (NullPointerException e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
        return null;
    }

    /**
     * Returns the SSID only when the active network is a connected Wi-Fi network, with the double
     * quotes Android puts around it removed. Otherwise it returns null, including when a
     * SecurityException is thrown because location or Wi-Fi permission is missing.
     */
    private static String getCurrentSSID(Context context){
        String ssid = null;
        try {

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                    final android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                        ssid = connectionInfo.getSSID();
                    }
                }
            }

            if (ssid != null) {
                ssid = ssid.replace("\"", "");
            }
        }
        catch (SecurityException se){
            se.printStackTrace();
            crashlytics.recordException(se);
        }
        return ssid;
    }

    public static WifiManager getInstance(){
        if (instance == null) instance = new WifiManager();

        return instance;
    }

    /**
     * Any active network counts, connected or not; connectivity is checked by the HTTP probe in
     * isConnectedToInternet.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null;
        }

        return false;
    }

    /**
     * Blocking probe that counts as online only when the request returns HTTP 204. A portal page,
     * a redirect or any other code gives false. On the main thread Android throws
     * NetworkOnMainThreadException, which the last catch turns into false, so callers run it on a
     * worker thread.
     */
    public static boolean isConnectedToInternet(Context context) {
        boolean isConnected = false;
        if (isNetworkAvailable(context)) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) (new URL(QueryHandler.local("http://clients3.google.com/generate_204"))
                        .openConnection());

                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                // Only the connect timeout is set, at 1.5 s; reading the status line uses the
                // default read timeout.
                urlc.setConnectTimeout(1500);
                urlc.connect();

                isConnected = (urlc.getResponseCode() == 204);

            } catch (IOException e) {
                Log.e("Internet Connection", "Error checking internet connection", e);
            }

            catch (WindowManager.BadTokenException e){
                crashlytics.recordException(e);
                Log.e("Internet Connection", "Error checking internet connection", e);
            }

            catch (Exception e) {
                e.printStackTrace();
                Log.e("Internet Connection", "Error checking internet connection", e);
            }
        } else {
            Log.d("Internet Connection", "No network available!");
        }
        return isConnected;
    }

    /**
     * Returns true when the smaller of the configured download limit and the cached "wifi_balance"
     * is above zero. For example, limit 500 and balance "120" use 120 → true, while balance "0" →
     * false. If the activity branch throws, checking continues with the later type tests. An
     * application context always passes, and any other context type fails.
     */
    public static boolean checkIfHasDataAvailable(Context context){
        if(context instanceof CliqqActivity){
            try {
                BigDecimal downloadLimit = Wifi.getDownloadLimit(((CliqqActivity) context).getHelper());
                String bigDecimalString = CacheManager.get("wifi_balance");
                if(bigDecimalString != null){
                    // compareTo == -1 keeps the cached balance only when it is strictly smaller
                    // than the limit.
                    downloadLimit = new BigDecimal(bigDecimalString).compareTo(downloadLimit) == -1 ? new BigDecimal(bigDecimalString) : downloadLimit;
                }
                return downloadLimit.compareTo(BigDecimal.ZERO) == 1;
            }
            catch (ClosedDatabaseHelperException ex){
                crashlytics.recordException(ex);
                ex.printStackTrace();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        if(context instanceof CliqqApp){
            return true;
        }
        if(context instanceof CliqqService){
            try {
                BigDecimal downloadLimit = Wifi.getDownloadLimit(((CliqqService) context).getHelper());
                String bigDecimalString = CacheManager.get("wifi_balance");
                if(bigDecimalString != null){
                    downloadLimit = new BigDecimal(bigDecimalString).compareTo(downloadLimit) == -1 ? new BigDecimal(bigDecimalString) : downloadLimit;
                }
                return downloadLimit.compareTo(BigDecimal.ZERO) == 1;
            }
            catch (ClosedDatabaseHelperException ex){
                crashlytics.recordException(ex);
                ex.printStackTrace();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        // Reached for contexts that are not an activity, application or service, and after an
        // exception in the service branch.
        return false;
    }


}
