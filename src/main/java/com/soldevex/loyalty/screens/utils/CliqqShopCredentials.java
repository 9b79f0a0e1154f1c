/*
 * The token lives in CacheManager and its expiry in the helper's config under
 * CliqqShop.TOKEN_EXPIRY. doCliqqShopActivity checks both through hasLiveToken, and only when they
 * fail does it request and store a new token before resolving.
 */
package com.soldevex.loyalty.screens.utils;

import android.content.Context;

import com.android.volley.Response;
import com.soldevex.loyalty.Models.facade.CliqqShop;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.Date;

/**
 * Makes sure a live CliqqShop token is cached before a CliqqShop request goes out.
 */
public class CliqqShopCredentials {

    /**
     * Called once per doCliqqShopActivity call that does not fail at the request level.
     */
    public interface OnCredentialsResolver {
        void onResolved(boolean result);
    }

    /**
     * Resolves true at once while the stored token has not expired; otherwise asks the server for
     * a new one, saves it with its expiry and resolves true, or false when the server gives none.
     * A failed request goes to errorListener.
     */
    public static void doCliqqShopActivity(DatabaseHelper helper, OnCredentialsResolver resolver,
                                           Response.ErrorListener errorListener, Context context) {
        if (hasLiveToken(helper)) {
            resolver.onResolved(true);
            return;
        }
        CliqqAPI.getInstance(context).getCliqqShopToken(response -> {
            // A response without an access token resolves false and stores nothing.
            boolean resolved = response != null && response.access_token != null;
            if (resolved) {
                CliqqShop.setCliqqShopAuthToken(helper, response.access_token);
                // Without expires_in the new token is saved but the stored expiry stays as it was.
                if (response.expires_in != null) {
                    CliqqShop.setTokenExpirationDate(helper, response.expires_in, CliqqShop.TOKEN_EXPIRY);
                }
            }
            resolver.onResolved(resolved);
        }, errorListener);
    }

    private static boolean hasLiveToken(DatabaseHelper helper) {
        try {
            String token = CacheManager.getCliqqShopToken();
            Date expiry = DateUtils.stringToDate(helper.getConfig(CliqqShop.TOKEN_EXPIRY));
            // The token must be non-empty and the expiry strictly later than now; an expiry equal
            // to now counts as expired.
            return token != null && !token.isEmpty() && expiry != null && expiry.after(new Date());
        } catch (Exception e) {
            // A missing or unreadable expiry counts as expired.
            return false;
        }
    }
}
