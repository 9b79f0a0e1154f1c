/*
 * Builds an authorized POST to the account's create-voucher path, which creates a 7Pay transaction
 * through the rewards host instead of the payment host. Everything is computed during
 * construction: the path embeds the mobile number cached at that moment, makeQuery supplies
 * Query.requireAuthorization(), and json packs the merchant, amount and item fields plus the
 * account email when one exists. Unlike the form-based Create7PayTransaction, no token is taken
 * and the body is JSON.
 */
package com.soldevex.loyalty.tools.requests.Rewards7Pay;

import com.android.volley.Response;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.Biller7Pay.CreateTransactionForBillerResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class Create7PayTransactionThroughRedemptionHost extends JsonObjectRequest<CreateTransactionForBillerResponse> {


    public Create7PayTransactionThroughRedemptionHost(DatabaseHelper helper, String merchantId, String merchantRef, String amount,
                                                      String transactionDescription, String receiptRemarks, String payLoad, String itemCode,
                                                      Response.Listener<CreateTransactionForBillerResponse> responseListener,
                                                      Response.ErrorListener errorListener) {
        // CacheManager.getMobileNumber() is read once here, so a later change to the cached number
        // does not affect a request that is already built.
        super(
                Method.POST,
                "apiv1/account/" + CacheManager.getMobileNumber() + "/create-voucher",
                Create7PayTransactionThroughRedemptionHost.makeQuery(),
                Create7PayTransactionThroughRedemptionHost.json(
                        helper, merchantId, merchantRef, amount, transactionDescription, receiptRemarks, payLoad, itemCode
                ),
                CreateTransactionForBillerResponse.class,
                responseListener,
                errorListener,
                "rewards");
    }

    private static Query makeQuery() {
        return Query.requireAuthorization();
    }

    /**
     * With org.json, passing a null value to put leaves that key out, so a null argument simply
     * drops out of the body.
     */
    private static JSONObject json(DatabaseHelper helper, String merchantId, String merchantRef, String amount,
                                   String transactionDescription, String receiptRemarks, String payLoad, String itemCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("merchantId", merchantId);
            json.put("merchantRef", merchantRef);
            json.put("amount", amount);
            json.put("receiptRemarks", receiptRemarks);
            json.put("transactionDescription", transactionDescription);
            // The key here is lowercase "payload", whereas the form-encoded request sends
            // "payLoad".
            json.put("payload", payLoad);
            json.put("itemCode", itemCode);
            Account account = AccountManager.getInstance(helper);
            // This is the same guard as the form variant: the email key appears only for a
            // non-null helper and account with a non-empty email.
            if (helper != null && account != null && account.getEmail() != null && !account.getEmail().isEmpty()) {
                json.put("email", account.getEmail());
            }
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned; it is not replaced with
            // an empty one.
            e.printStackTrace();
        }
        return json;
    }

}
