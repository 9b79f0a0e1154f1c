/*
 * Builds request URLs. An optional query string is added after "?", and a relative path is then
 * prefixed with a base URL chosen by an origin type. It also maps two fixed file names to CSV
 * download URLs, and builds a "since" query from the cache's last fetch date. Unknown types and
 * file names are reported to Crashlytics as non-fatal exceptions rather than thrown.
 */
package com.soldevex.loyalty.tools.httprequest;

import com.crashlytics.android.Crashlytics;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;

public abstract class QueryHandler {

  public static String processUrl(String urlText, Query query, String type) {
    if (query != null) {
      // The query is attached before the base is added. For example, path "users" with query "a=1"
      // and type "loyalty" becomes the loyalty base followed by "users?a=1".
      urlText = urlText + "?" + query.toString();
    }

    // This is a substring test, so any text containing "http" anywhere is treated as absolute and
    // gets no base.
    if (!urlText.contains("http")) {
      String api = getBaseURLOfAPI(type);
      urlText = api + urlText;
    }

    if ("production".equals("develop")) {
      System.out.println("Query" + "-----------------------------" + urlText);
    }

    return urlText;
  }

  public static String get7PayURLForFile(String fileName) {
    String url;

    switch (fileName) {
      case "catalog":
        url = "https://storage.googleapis.com/cdn.files.example/wallet/csv/catalog2017.csv";
        break;
      case "category":
        url = "https://storage.googleapis.com/cdn.files.example/wallet/csv/category2017.csv";
        break;
      // An unknown file name is logged and an empty URL is returned, so callers get no exception.
      default:
        Crashlytics.logException(new IllegalArgumentException("Incorrect URL type: " + fileName));
        url = "";
    }

    return url;
  }

  private static String getBaseURLOfAPI(String type) {
    String url;
    switch (type) {
      case "loyalty":
        url = "https://points.example/loyalty-api/";
        break;
      case "ruiji":
        url = "http://203.0.113.10:8080/";
        break;
      case "rewards":
        url = "https://rewards-host.example/";
        break;
      case "wallet":
      case "wallet_auth":
      case "wallet_auth_login":
        url = "https://wallet-host.example:8443/";
        break;
      case "payment":
        url = "https://billing.example/v1/";
        break;
      // This case label is a full URL rather than a short type name, so callers must pass it
      // exactly.
      case "http://cliqqwifi/": {
        // the local gateway host replaces the default one once it is cached
        String gateway = CacheManager.get("gateway");
        url = gateway != null ? "http://cliqqwifi/".replace("cliqqwifi", gateway) : "http://cliqqwifi/";
        break;
      }
      case "ecms_auth":
        url = "https://gateway.example:8443/";
        break;
      case "ecms":
        url = "https://gateway.example:8443/ecms/";
        break;
      // An unknown type is logged, and the request falls back to the loyalty base instead of
      // failing.
      default:
        Crashlytics.logException(new IllegalArgumentException("Incorrect URL type: " + type));
        url = "https://points.example/loyalty-api/";
    }

    return url;
  }

  /**
   * This two-argument form always resolves relative paths against the "rewards" base and always
   * prints the final URL.
   */
  public static String processUrl(String urlText, Query query) {
    if (query != null) {
      urlText = urlText + "?" + query.toString();
    }

    if (!urlText.contains("http")) {
      String api = getBaseURLOfAPI("rewards");
      urlText = api + urlText;
    }

    System.out.println("Query" + "-----------------------------" + urlText);

    return urlText;
  }

  /**
   * Builds a "since" query from the cached last fetch date, or null if there is none.
   */
  public static Query since(String cacheName) {
    Query q = null;
    String date = CacheManager.since(cacheName);

    // When nothing is cached for this name the result stays null, so processUrl adds no query
    // string.
    if (date != null) {
      q = Query.date("since", date);
    }

    return q;
  }
}
