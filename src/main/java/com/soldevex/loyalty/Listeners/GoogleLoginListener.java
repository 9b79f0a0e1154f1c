/*
 * Handles the server's reply to a Google login. It stores the returned Google token, and a saved
 * email if one is given, on the local Account and AccountV2 rows with id 1, caches the normalized
 * mobile number and, when present, the access token, and then passes the response to a
 * LoginListener built from the same helper, Done callback and context. Request errors go straight
 * to that LoginListener. When both tokens are returned, a link-Google call runs first, and the
 * LoginListener is called after it on either result.
 */
package com.soldevex.loyalty.Listeners;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.GoogleLoginResponse;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.sql.SQLException;

/**
 * Listener specifically for google login.
 */
public class GoogleLoginListener implements Response.ErrorListener,
                                              Response.Listener<GoogleLoginResponse> {

    private final LoginListener loginListener;
    private final DatabaseHelper databaseHelper;
    /**
     * Only whether this is present is logged; the stored token is taken from the response.
     */
    private final String googleToken;
    private final Context context;

    public GoogleLoginListener(
            String googleToken, DatabaseHelper databaseHelper, Done done, Context context) {
        this.databaseHelper = databaseHelper;
        // Created here so that every outcome reaches a LoginListener sharing this listener's
        // helper, callback and context.
        this.loginListener = new LoginListener(databaseHelper, done, context);
        this.googleToken = googleToken;
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        loginListener.onErrorResponse(error);
    }

    @Override
    public void onResponse(GoogleLoginResponse response) {
        System.out.println("GOOGLE----------------------------" + response);
        try {
            Dao<Account,Integer> accountDao = this.databaseHelper.getDao(Account.class);
            Dao<AccountV2,Integer> accountV2Dao = this.databaseHelper.getDao(AccountV2.class);

            // Only row id 1 is used; a missing row becomes a new object before the update.
            Account account = accountDao.queryForId(1);
            AccountV2 accountV2 = accountV2Dao.queryForId(1);
            
            
            if(account == null)
            	account = new Account();
            if(accountV2 == null)
            	accountV2 = new AccountV2();

            System.out.println("googleToken passed as constructor param: " + (this.googleToken != null ? "present" : "null"));
            System.out.println("googleToken from response: " + (response.googleAccessToken != null ? "present" : "null"));
            
            // Taken from the response, so a reply without a Google token stores null.
            account.setGoogleToken(response.googleAccessToken);
            accountV2.setGoogleToken(response.googleAccessToken);
            
            String number = response.mobileNumber;
            if (number != null) {
            	// A null result from normalization leaves the cached mobile number unchanged.
            	number = AccountManager.normalizeMobileNumber(number);
            	if (number != null) {
            		CacheManager.setMobileNumber(number);
            	}
            }
        
            // The email is replaced only when the response carries one, so an existing stored
            // email survives a null savedEmail.
            if (response.savedEmail != null) {
            	account.setEmail(response.savedEmail);
            	accountV2.setEmail(response.savedEmail);
            }
            
            // Both accounts are written before the login listener reads them back.
            accountDao.update(account);
            accountV2Dao.update(accountV2);

            String accessToken = response.token;

            // The access token is cached and linking is attempted only when both tokens are
            // present; otherwise login continues immediately.
            if (accessToken != null && response.googleAccessToken != null) {
            	CacheManager.setAccessToken(accessToken);
            	CliqqAPI api = CliqqAPI.getInstance(this.context);
            	// With no API instance, linking is skipped and the response goes straight to the
            	// LoginListener.
            	if (api != null) {
            		api.linkGoogle(response.googleAccessToken,
            				(MessageResponse legacy) -> {
                                // The lambdas capture response, which therefore must remain
                                // effectively final.
                                loginListener.onResponse(response);
                                },
                            error -> {
                                // A failed link call still completes login with the original
                                // response.
                                loginListener.onResponse(response);
                            });
            	} else {
            		loginListener.onResponse(response);
            	}
            } else {
        		loginListener.onResponse(response);
        	}
            
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            // A database failure passes null to the LoginListener instead of the response.
            loginListener.onResponse(null);
        }
        catch (Exception e) {
            // Other exceptions also pass null, without printing a stack trace.
            loginListener.onResponse(null);
        }
    }
}
