/*
 * Handles a current-data response. A BLOCKED message or status 401 is reported as BLOCKED_ACCOUNT.
 * Otherwise it upserts the Config rows downloadLimit, uploadLimit, totalDataPurchased and
 * totalPointsUsed. It also caches the remaining wifi balance: the download limit minus the cached
 * usage, floored at zero. The Done callback is optional and is not called for a null response.
 */
package com.soldevex.loyalty.Listeners;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Account.Config;
import com.soldevex.loyalty.Models.facade.Wifi;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.response.InquireCurrentDataResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;

public class RefreshWifiListener implements Response.ErrorListener, Response.Listener<InquireCurrentDataResponse> {
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    public static final int ERROR_ON_WIFI = 5;
    public static final int BLOCKED_ACCOUNT = 6;
    /**
     * May be null, as when LoginListener creates this; all reporting is then skipped.
     */
    private final Done listener;
    private final DatabaseHelper databaseHelper;

    public RefreshWifiListener(Done listener, DatabaseHelper databaseHelper) {
        this.listener = listener;
        this.databaseHelper = databaseHelper;

        // A null helper is only recorded; the later getDao call throws inside the try and is
        // recorded again.
        if (databaseHelper == null) {
            crashlytics.recordException(new NullPointerException("Assigning a null databaseHelper in RefreshWifiListener. This will cause errors becau."));
        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Any request failure gives ERROR_ON_WIFI, with no retry.
        if (listener != null) {
            listener.error(ERROR_ON_WIFI);
        }
    }

    @Override
    public void onResponse(InquireCurrentDataResponse response) {
        System.out.println("WIFI--------------------------------" + response);
        // A null response reports neither done nor error.
        if (response != null) {
            // "BLOCKED" is matched case-sensitively; status 401 blocks whatever the message says.
            if (response.message.contains("BLOCKED") || 401 == response.status) {
                if (listener != null) {
                    listener.error(BLOCKED_ACCOUNT);
                }
            } else {
                try {
                    Dao configDao = databaseHelper.getDao(Config.class);
                    // Config rows are keyed by name, so each value is loaded, created if missing,
                    // and saved in place.
                    Config downloadLimitConfig = (Config) configDao.queryForId("downloadLimit");
                    if (downloadLimitConfig == null) {
                        downloadLimitConfig = new Config();
                        downloadLimitConfig.setKey("downloadLimit");
                    }
                    downloadLimitConfig.setValue(String.valueOf(response.downloadLimit));
                    configDao.createOrUpdate(downloadLimitConfig);

                    // Worked after the new download limit is saved. Example: limit 1000 and cached
                    // usage 1200 give -200, and 0 is cached.
                    BigDecimal wifiDownloadLimit = Wifi.getDownloadLimit(databaseHelper);
                    String wifiDataUsageString = CacheManager.get("wifi_data_usage");
                    if (wifiDataUsageString == null) wifiDataUsageString = "0";
                    // A non-numeric cached usage throws here, and the catch below skips the
                    // remaining Config writes.
                    BigDecimal wifiDataUsage = new BigDecimal(wifiDataUsageString);
                    BigDecimal remainingBytes = wifiDownloadLimit.subtract(wifiDataUsage);
                    CacheManager.put("wifi_balance", BalanceUtils.displaySpecific(remainingBytes.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : remainingBytes));

                    Config uploadLimitConfig = (Config) configDao.queryForId("uploadLimit");
                    if (uploadLimitConfig == null) {
                        uploadLimitConfig = new Config();
                        uploadLimitConfig.setKey("uploadLimit");
                    }
                    uploadLimitConfig.setValue(String.valueOf(response.uploadLimit));
                    configDao.createOrUpdate(uploadLimitConfig);

                    Config totalDataPurchasedConfig = (Config) configDao.queryForId("totalDataPurchased");
                    if (totalDataPurchasedConfig == null) {
                        totalDataPurchasedConfig = new Config();
                        totalDataPurchasedConfig.setKey("totalDataPurchased");
                    }
                    totalDataPurchasedConfig.setValue(String.valueOf(response.totalDataPurchased));
                    configDao.createOrUpdate(totalDataPurchasedConfig);


                    Config totalPointsUsedConfig = (Config) configDao.queryForId("totalPointsUsed");
                    if (totalPointsUsedConfig == null) {
                        totalPointsUsedConfig = new Config();
                        totalPointsUsedConfig.setKey("totalPointsUsed");
                    }
                    totalPointsUsedConfig.setValue(String.valueOf(response.totalPointsUsed));
                    configDao.createOrUpdate(totalPointsUsedConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                    crashlytics.recordException(e);
                }
                // Reached even when storing failed, so the callback gets done() rather than an
                // error.
                if (listener != null) {
                    listener.done();
                }
            }
        }
    }
}
