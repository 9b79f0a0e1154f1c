/*
 * Handles the server's reply to a Facebook login. It stores the returned Facebook token on the
 * local Account and AccountV2 rows with id 1, caches the normalized mobile number and, when
 * present, the access token, and then passes the response to a LoginListener built from the same
 * helper, Done callback and context. Request errors go straight to that LoginListener. When both
 * tokens are returned, a link-Facebook call runs first, and the LoginListener is called after it
 * whether the call succeeds or fails.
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
import com.soldevex.loyalty.tools.httprequest.response.FBLoginResponse;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.sql.SQLException;

/**
 * Listener specifically for facebook login.
 */
public class FacebookLoginListener implements Response.ErrorListener,
                                              Response.Listener<FBLoginResponse> {

    private final LoginListener loginListener;
    private final DatabaseHelper databaseHelper;
    /**
     * Only whether this is present is logged; the token that gets stored comes from the response.
     */
    private final String fbToken;
    private final Context context;

    public FacebookLoginListener(
            String fbToken, DatabaseHelper databaseHelper, Done done, Context context) {
        this.databaseHelper = databaseHelper;
        // The wrapped LoginListener receives every outcome, so it shares this listener's database
        // helper, callback and context.
        this.loginListener = new LoginListener(databaseHelper, done, context);
        this.fbToken = fbToken;
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        loginListener.onErrorResponse(error);
    }

    @Override
    public void onResponse(FBLoginResponse response) {
        System.out.println("FB----------------------------" + response);
        try {
            Dao<Account,Integer> accountDao = this.databaseHelper.getDao(Account.class);
            Dao<AccountV2,Integer> accountV2Dao = this.databaseHelper.getDao(AccountV2.class);

            // Only the row with id 1 is read; a missing row is replaced by a new object before it
            // is updated.
            Account account = accountDao.queryForId(1);
            AccountV2 accountV2 = accountV2Dao.queryForId(1);

            if(account == null)
                account = new Account();
            if(accountV2 == null)
                accountV2 = new AccountV2();
            

            System.out.println("fbToken passed as constructor param: " + (this.fbToken != null ? "present" : "null"));
            System.out.println("fbToken from response: " + (response.facebookAccessToken != null ? "present" : "null"));
            
            // Copied straight from the response, so a response without a Facebook token stores
            // null.
            account.setFacebookToken(response.facebookAccessToken);
            accountV2.setFacebookToken(response.facebookAccessToken);
                        
            String number = response.mobileNumber;
            if (number != null) {
            	// The number is cached only if normalization returns non-null; otherwise the
            	// cached number stays as it was.
            	number = AccountManager.normalizeMobileNumber(number);
            	if (number != null) {
            		CacheManager.setMobileNumber(number);
            	}
            }
            
            // Both accounts are written before the login listener reads them back.
            accountDao.update(account);
            accountV2Dao.update(accountV2);

            String accessToken = response.token;
            // The access token is cached and linking is tried only when both tokens are present;
            // in every other case login continues at once with the response.
            if (accessToken != null && response.facebookAccessToken != null) {
            	CacheManager.setAccessToken(accessToken);
            	CliqqAPI api = CliqqAPI.getInstance(this.context);
            	// If getInstance returns null, linking is skipped and login continues directly.
            	if (api != null) {
            		api.linkFacebook(response.facebookAccessToken,
            				new Response.Listener<MessageResponse>() {
						
								@Override
								public void onResponse(MessageResponse legacy) {
								// response is captured by these callbacks, so the parameter must
								// stay effectively final.
								loginListener.onResponse(response);
								}
							}, new Response.ErrorListener() {
						
								@Override
								public void onErrorResponse(VolleyError error) {
									// A failed link call still continues login with the original
									// response, so linking never blocks login.
									loginListener.onResponse(response);
								}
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
            // The LoginListener gets null instead of the response when a database call fails.
            loginListener.onResponse(null);
        }
        catch (Exception e) {
            // Any other exception also passes null, but without printing a stack trace.
            loginListener.onResponse(null);
        }
    }
}
