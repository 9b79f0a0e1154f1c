/*
 * Turns request paths into full URLs. processUrl adds the encoded query after "?" and, for a path
 * with no "http" in it, prefixes the base URL that getBaseURLOfAPI picks for an API name. Every
 * base, and each fixed file URL, passes through local, which can redirect it to the server named
 * in the loyalty.server property. Unknown API names and file names are reported through the shared
 * Crashlytics instance rather than thrown.
 */
package com.soldevex.loyalty.tools.httprequest.query;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.tools.cache.CacheManager;

public abstract class QueryHandler {

    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private static String getBaseURLOfAPI(String api) {
        switch (api) {
            case "http://cliqqwifi/":
                String gateway = CacheManager.get("gateway");
                if (gateway != null) {
                    api = api.replace("cliqqwifi", gateway);
                }
                break;
            // The store's WiFi portal (BuildConfig.URL_WIFI), which the portal requests name.
            case "http://wifi-portal.example/":
                break;
            case "ruiji":
                api = "http://203.0.113.10:8080/";
                break;
            case "loyalty":
                api = "https://api.service.example/loyalty-api/";
                break;
            case "wallet":
            case "wallet_auth_login":
            case "wallet_auth":
                api = "https://wallet.api.example/";
                break;
            case "rewards":
            case "direct_rewards":
                api = "https://redeem.api.example/";
                break;
            case "payment":
                api = "https://pay.store.example/v1/";
                break;
            case "ecms":
                api = "https://gateway.api.example/ecms/";
                break;
            case "ecms_auth":
                api = "https://gateway.api.example/";
                break;
            case "openpoints":
                api = "https://link.api.example/";
                break;
            // An empty base leaves a relative path unchanged, since local finds no scheme to
            // replace in "".
            case "Clevertap":
                api = "";
                break;
            // Unknown names are reported to Crashlytics and fall back to the loyalty base, so the
            // request still goes out.
            default:
                crashlytics.recordException(new IllegalArgumentException("Incorrect URL type: " + api));
                api = "https://api.service.example/loyalty-api/";
                break;
        }
        return local(api);
    }

    // The system property loyalty.server (an address such as http://127.0.0.1:8080) sends every
    // base URL (and the internet check's address) to that server, with the host kept as the first
    // path segment; unset, they stay.
    public static String local(String url) {
        String server = System.getProperty("loyalty.server");
        return server == null ? url : url.replaceFirst("^https?://", server + "/");
    }

    /**
     * Returns null when nothing is cached for key, so append drops the "since" pair and the
     * request carries no since filter.
     */
    public static Query since(String key) {
        String value = CacheManager.since(key);
        Query query = null;
        if (value != null) {
            query = Query.date("since", value);
        }
        return query;
    }

    /**
     * Unknown names are reported and yield an empty string, which local passes back unchanged.
     */
    public static String get7PayURLForFile(String fileName) {
        String fileURL = "";
        switch (fileName) {
            case "category":
                fileURL = "https://storage.googleapis.com/cdn.store.example/wallet/csv/category2017.csv";
                break;
            case "catalog":
                fileURL = "https://storage.googleapis.com/cdn.store.example/wallet/csv/catalog2017.csv";
                break;
            case "receiptremarks":
                fileURL = "https://storage.googleapis.com/cdn.store.example/wallet/csv/receiptremarks.csv";
                break;
            default:
                crashlytics.recordException(new IllegalArgumentException("Incorrect URL type: " + fileName));
                break;
        }
        return local(fileURL);
    }

    /**
     * Example: processUrl("apiv1/x", a query "a=1", "loyalty") gives the loyalty base followed by
     * "apiv1/x?a=1". The query is added before the base check, and a url that already contains
     * "http" keeps its own host.
     */
    public static String processUrl(String url, Query query, String api) {
        if (query != null) {
            url = url + "?" + query.toString();
        }
        if (!url.contains("http")) {
            url = getBaseURLOfAPI(api) + url;
        }
        return url;
    }

    /**
     * Same steps as the three-argument form, with the "rewards" base fixed.
     */
    public static String processUrl(String url, Query query) {
        if (query != null) {
            url = url + "?" + query.toString();
        }
        if (!url.contains("http")) {
            url = getBaseURLOfAPI("rewards") + url;
        }
        return url;
    }

}
