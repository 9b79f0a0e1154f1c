/*
 * Builds a Volley POST that creates a 7Pay transaction and sends its fields as a form-encoded body
 * instead of JSON. The constructor only stores the arguments. The body is assembled later in
 * getBody, which chains the arguments into a Query, adds a fixed returnPaymentDetails=Y flag and,
 * when the stored account has an email, that email, then encodes the result as UTF-8. The parent
 * receives a null query and an empty JSONObject, so the payload comes only from getBody.
 */
package com.soldevex.loyalty.tools.requests.Rewards7Pay;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.Biller7Pay.CreateTransactionForBillerResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class Create7PayTransaction extends JsonObjectRequest<CreateTransactionForBillerResponse> {
    /**
     * Kept so getBody can look up the current account through AccountManager when the body is
     * built.
     */
    private final DatabaseHelper helper;
    private final String merchantId;
    private final String merchantRef;
    private final String amount;
    private final String token;
    private final String transactionDescription;
    private final String receiptRemarks;
    private final String payLoad;
    private final String itemCode;

    public Create7PayTransaction(DatabaseHelper helper, String merchantId, String merchantRef, String amount, String token,
                                 String transactionDescription, String receiptRemarks, String payLoad, String itemCode,
                                 Response.Listener<CreateTransactionForBillerResponse> responseListener,
                                 Response.ErrorListener errorListener) {
        // The path "reference" and the "payment" argument differ from the "rewards" requests
        // elsewhere in this package. The empty JSONObject is only a placeholder, because getBody
        // supplies the real content.
        super(
                Method.POST,
                "reference",
                null,
                new JSONObject(),
                CreateTransactionForBillerResponse.class,
                responseListener,
                errorListener,
                "payment"
        );
        this.merchantId = merchantId;
        this.merchantRef = merchantRef;
        this.amount = amount;
        this.token = token;
        this.transactionDescription = transactionDescription;
        this.receiptRemarks = receiptRemarks;
        this.payLoad = payLoad;
        this.itemCode = itemCode;
        this.helper = helper;

    }

    /**
     * Declares the body as URL-encoded form data in UTF-8, which matches what getBody builds.
     */
    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        byte[] body = null;
        // Keys are case-sensitive: this form sends merchantID and payLoad, while the
        // redemption-host variant sends merchantId and payload.
        Query query = Query.create("merchantID", merchantId);
        query = Query.append(query, Query.create("merchantRef", merchantRef));
        query = Query.append(query, Query.create("amount", amount));
        query = Query.append(query, Query.create("token", token));
        query = Query.append(query, Query.create("transactionDescription", transactionDescription));
        query = Query.append(query, Query.create("receiptRemarks", receiptRemarks));
        query = Query.append(query, Query.create("payLoad", payLoad));
        query = Query.append(query, Query.create("itemCode", itemCode));
        query = Query.append(query, Query.create("returnPaymentDetails", "Y"));
        // The email is added only when the helper, the account and a non-empty email are all
        // present; otherwise the field is absent rather than empty.
        Account account = AccountManager.getInstance(helper);
        if (helper != null && account != null && account.getEmail() != null && !account.getEmail().isEmpty()) {
            query = Query.append(query, Query.create("email", account.getEmail()));
        }
        // If encoding fails, the error is logged and body stays null, so null is what the request
        // returns as its body.
        if (query != null) {
            try {
                body = query.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", new Object[]{query.toString(), "utf-8"});
            }
        }

        return body;
    }
}
