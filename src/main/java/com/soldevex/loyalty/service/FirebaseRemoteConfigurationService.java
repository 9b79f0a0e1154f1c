/*
 * Resolves which web page or native screen serves a named app section, using Firebase Remote
 * Config values with defaults from an XML resource. The constructor and both fetch methods start
 * an asynchronous fetch with a zero-second cache expiration. On success they call fetchAndActivate
 * so that later reads see the new values. fetchWebPath reads the config right away, so it uses
 * whatever values are active at that moment, not the result of the fetch it has just started. When
 * a section's URL key is set, it returns that URL with a Base64 copy of the cached mobile number
 * appended. Otherwise it returns a default link or opens a native screen from the given Activity.
 */
package com.soldevex.loyalty.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.rewards.RewardsCatalogActivity;
import com.soldevex.loyalty.screens.transactions.BillersActivity;
import com.soldevex.loyalty.screens.transactions.GeneralSelectProviderActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class FirebaseRemoteConfigurationService {
    /**
     * Shared by all methods; getString returns values from the last activated fetch, or from the
     * XML defaults before any fetch has been activated.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Passed to fetch as the minimum cache age in seconds; zero asks for values from the server
     * rather than a cached fetch result.
     */
    private long cacheExpiration = 0; // 0 second cache expiration
    /**
     * Holds the URL from the latest fetchWebPath call; a section that the first switch does not
     * match leaves the value set by an earlier call on this instance.
     */
    private String webPathURL = "";
    private String webPathV2Url = "";
    /**
     * Set from the cached mobile number only when one is present, so with no cached number it
     * stays empty or keeps an earlier value.
     */
    private String accessToken = "";
    /**
     * The same mobile number after AccountManager.normalizeMobileNumberForPadala; used only in the
     * Pera Padala URL.
     */
    private String mobiPadalaToken = "";
    private String walletROPCtoken = "";
    private String kycPathUrl = "";

    private static final String BUY_LOAD = "buy_load";
    private static final String LOAD_EMONEY = "e_money";
    /**
     * A single instance, shared by all objects of this class, for the fallback Screen_Load events.
     */
    private static final NetcoreUtils nc = new NetcoreUtils();

    public FirebaseRemoteConfigurationService() {
        this.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .build());
        // Makes getString return the resource's values before any fetch has been activated.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_default_urls);

        // The result is not awaited; the constructor returns before the fetch completes.
        mFirebaseRemoteConfig.fetch(getCacheExpiration())
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d("FIREBASE INIT", "Firebase get success");
                        // A plain fetch stores values without activating them; fetchAndActivate
                        // fetches again and activates the result, and only then do getString calls
                        // see the new values.
                        mFirebaseRemoteConfig.fetchAndActivate();

                    } else {
                        Log.d("FIREBASE REMOTE URL: ", "NO URL FETCHED!");
                    }
                });
    }

    private long getCacheExpiration() {
        return cacheExpiration;
    }

    public String fetchWebPath(final Context context, String section) {
        Log.d("FIREBASE INIT", "Firebase get");
        mFirebaseRemoteConfig.fetch(getCacheExpiration())
                .addOnCompleteListener(((Activity) context), task -> {
                    if (task.isSuccessful()) {
                        Log.d("FIREBASE INIT", "Firebase get success");
                        mFirebaseRemoteConfig.fetchAndActivate();
                    } else {
                        Log.d("FIREBASE REMOTE URL: ", "NO URL FETCHED!");
                    }
                });

        Log.d("FIREBASE INIT", "SETUP");
        Intent i = new Intent();
        // With a null or empty cached number, both token fields keep their previous contents.
        if (CacheManager.getMobileNumber() != null && !CacheManager.getMobileNumber().isEmpty()) {
            accessToken = CacheManager.getMobileNumber();
            mobiPadalaToken = AccountManager.normalizeMobileNumberForPadala(accessToken);
        }

        byte[] accessTknBytes = accessToken.getBytes(StandardCharsets.UTF_8);
        byte[] padalaTknBytes = mobiPadalaToken.getBytes(StandardCharsets.UTF_8);
        // The encoded bytes are appended unescaped as the query value; for example "abc" encodes
        // to "YWJj".
        String base64AccessToken = Base64.encodeToString(accessTknBytes, Base64.DEFAULT);
        String base64PadalaToken = Base64.encodeToString(padalaTknBytes, Base64.DEFAULT);

        // Each case picks one remote key; the read happens immediately and uses the currently
        // active values, not the fetch started above.
        switch (section) {
            case "PAY_BILLS":
                webPathURL = mFirebaseRemoteConfig.getString("PAY_BILLS_URL");
                break;

            case "BUY_LOAD":
                webPathURL = mFirebaseRemoteConfig.getString("BUY_LOAD_URL");
                break;

            case "NEWS_CATALOG":
                webPathURL = mFirebaseRemoteConfig.getString("NEWS_URL");
                // Tracked every time this section is requested, whether or not NEWS_URL is set;
                // when it is empty, the fallback below adds a Screen_Load event as well.
                HashMap<String, Object> promotion_view = new HashMap<>();
                promotion_view.put("promotion_viewed", "success");
                final NetcoreUtils net = new NetcoreUtils();
                net.trackEvent("Promotion_View", promotion_view);
                break;

            case "ADD_EMONEY":
                webPathURL = mFirebaseRemoteConfig.getString("ADD_EMONEY_URL");
                break;

            case "REDEEM_REWARDS":
                webPathURL = mFirebaseRemoteConfig.getString("REDEEM_REWARDS_URL");
                break;

            case "CLIQQ_SHOP_CATALOG":
                webPathURL = mFirebaseRemoteConfig.getString("CLIQQ_SHOP_URL");
                break;

            case "TERMS_AND_CONDITIONS":
                webPathURL = mFirebaseRemoteConfig.getString("TERMS_CONDITIONS_URL");
                break;

            case "FAQ_PAGE":
                webPathURL = mFirebaseRemoteConfig.getString("FAQ_URL");
                break;

            case "PERA_PADALA":
                webPathURL = mFirebaseRemoteConfig.getString("PERA_PADALA_URL");
                kycPathUrl = mFirebaseRemoteConfig.getString("KYC_URL");
                // Pera Padala returns here with the padala-normalized token when PERA_PADALA_URL is
                // set; otherwise it continues to the default-link fallback below.
                if (!webPathURL.isEmpty()) {
                    return webPathURL + "?accessToken=" + base64PadalaToken;
                }
                break;

        }

        // getString yields an empty string when a key has neither a remote nor a default value,
        // which sends control here.
        if (webPathURL.equals("") || webPathURL.isEmpty()) {
            // No remote URL: fall back to native screens or default links
            HashMap<String, Object> map = new HashMap<>();
            // Sections with web defaults return a link. The four native sections start an
            // Activity, finish the caller and fall out to the final return with the empty
            // webPathURL, so callers get an empty string when a native screen was opened.
            switch (section) {
                case "NEWS_CATALOG":
                    map.put("news_page", "Success");
                    nc.trackEvent("Screen_Load", map);
                    return mFirebaseRemoteConfig.getString("newsCatalogDefaultLink");

                case "TERMS_AND_CONDITIONS":
                    return mFirebaseRemoteConfig.getString("termsAndConditionsDefaultLink");

                case "FAQ_PAGE":
                    map.put("about_page", "Success");
                    nc.trackEvent("Screen_Load", map);
                    return mFirebaseRemoteConfig.getString("faqDefaultLink");

                case "CLIQQ_SHOP_CATALOG":
                    map.put("cliqq_grocery", "Success");
                    nc.trackEvent("Screen_Load", map);
                    return mFirebaseRemoteConfig.getString("cliqqShopCatalogDefaultLink");

                case "PAY_BILLS":
                    // Replaces the blank Intent created earlier; finishing the caller means back
                    // navigation does not return to it.
                    i = new Intent(context, BillersActivity.class);
                    map.put("pay_bills", "Success");
                    nc.trackEvent("Screen_Load", map);
                    context.startActivity(i);
                    ((Activity) context).finish();
                    break;

                case "BUY_LOAD":
                    i = new Intent(context, GeneralSelectProviderActivity.class);
                    i.putExtra("toDo", BUY_LOAD);
                    map.put(BUY_LOAD, "Success");
                    nc.trackEvent("Screen_Load", map);
                    context.startActivity(i);
                    ((Activity) context).finish();
                    break;

                case "ADD_EMONEY":
                    i = new Intent(context, GeneralSelectProviderActivity.class);
                    i.putExtra("toDo", LOAD_EMONEY);
                    map.put(LOAD_EMONEY, "Success");
                    nc.trackEvent("Screen_Load", map);
                    context.startActivity(i);
                    ((Activity) context).finish();
                    break;

                case "REDEEM_REWARDS":
                    i = new Intent(context, RewardsCatalogActivity.class);
                    i.putExtra("from", "Home");
                    map.put("rewards_page", "Success");
                    nc.trackEvent("Screen_Load", map);
                    context.startActivity(i);
                    ((Activity) context).finish();
                    break;

                case "PERA_PADALA":
                    map.put("pera_padala", "Success");
                    nc.trackEvent("Screen_Load", map);
                    return mFirebaseRemoteConfig.getString("peraPadalaDefaultLink");

                // An unknown section triggers nothing here and reaches the final return with an
                // empty URL.
                default:
                    break;

            }

        } else {
            // Within this branch, the shop link is the only URL returned without a token; for
            // example, PAY_BILLS gives PAY_BILLS_URL + "?accessToken=" + the encoded number.
            if (section.equals("CLIQQ_SHOP_CATALOG")) {
                return webPathURL;
            } else {
                return webPathURL + "?accessToken=" + base64AccessToken;
            }
        }
        // Reached only after a native-screen case or an unknown section, and in both cases
        // webPathURL is empty.
        return webPathURL;
    }

    /**
     * A warm-up call that returns at once; it only affects later fetchWebPath calls, once this
     * fetch finishes and is activated. The Activity-scoped listener is dropped if that Activity
     * stops first.
     */
    public void fetchWebpathAsync(final Context ctx) {
        mFirebaseRemoteConfig.fetch(getCacheExpiration())
                .addOnCompleteListener(((Activity) ctx), task -> {
                    if (task.isSuccessful()) {
                        Log.d("FIREwBASE INIT", "Firebase get success");
                        mFirebaseRemoteConfig.fetchAndActivate();
                    } else {
                        Log.d("FIREBASE REMOTE URL: ", "NO URL FETCHED!");
                    }
                });
        Log.d("Firebase init", "preload firebase");
    }
}
