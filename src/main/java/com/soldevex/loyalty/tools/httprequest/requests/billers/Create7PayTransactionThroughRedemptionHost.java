/*
 * Builds an authorized POST that creates a biller transaction through the rewards host and sends
 * the details as a JSON object. Unlike the form-based variant, the whole body is built once, at
 * construction, by the static json helper. The URL embeds the mobile number cached at that moment.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.Response;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.CreateTransactionForBillerResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Create7PayTransactionThroughRedemptionHost extends JsonObjectRequest<CreateTransactionForBillerResponse>
{
	public Create7PayTransactionThroughRedemptionHost(DatabaseHelper helper, String merchantId, String merchantRef, String amount, String transactionDescription, String receiptRemarks, String payLoad, String itemCode, JSONObject filledOutForm, String itemDescription, Response.Listener<CreateTransactionForBillerResponse> listener, Response.ErrorListener errorListener)
	{
		// The query and body come from static helpers because arguments to a super call cannot use
		// instance members.
		super(Method.POST, String.format("apiv2/account/%s/create-voucher", CacheManager.getMobileNumber()), makeQuery(), json(helper, merchantId, merchantRef, amount, transactionDescription, receiptRemarks, payLoad, itemCode, filledOutForm, itemDescription), CreateTransactionForBillerResponse.class, listener, errorListener, "rewards");
	}

	private static JSONObject json(DatabaseHelper helper, String merchantId, String merchantRef, String amount, String transactionDescription, String receiptRemarks, String payLoad, String itemCode, JSONObject filledOutForm, String itemDescription)
	{
		JSONObject json = new JSONObject();
		try
		{
			// JSONObject.put with a null value removes the key, so any null argument leaves its
			// key out of the body.
			json.put("merchantId", merchantId);
			json.put("merchantRef", merchantRef);
			json.put("amount", amount);
			json.put("receiptRemarks", receiptRemarks);
			json.put("transactionDescription", transactionDescription);
			// This body names the key payload, while the form variant uses payLoad.
			json.put("payload", payLoad);
			json.put("itemCode", itemCode);
			Account account = AccountManager.getInstance(helper);
			if (helper != null && account != null && account.getEmail() != null && !account.getEmail().isEmpty())
			{
				json.put("email", account.getEmail());
			}
			json.put("billerName", itemDescription);
			// The filled-out form is nested whole as an object under billerDetails rather than
			// merged into the top level.
			json.put("billerDetails", filledOutForm);
		}
		catch (JSONException e)
		{
			// On a JSONException the keys set so far are kept, and the partly filled object is
			// still used as the body.
			e.printStackTrace();
		}
		return json;
	}

	private static Query makeQuery()
	{
		return Query.requireAuthorization();
	}
}
