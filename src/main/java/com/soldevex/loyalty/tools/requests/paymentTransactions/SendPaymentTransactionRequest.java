/*
 * Sends payment details as GET query parameters to the "reference" path in the "payment" group,
 * with no body and with JSON headers, and parses the reply as a MessageResponse.
 */
package com.soldevex.loyalty.tools.requests.paymentTransactions;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

public class SendPaymentTransactionRequest extends JsonObjectRequest<MessageResponse> {
    public SendPaymentTransactionRequest(String data[], Response.Listener<MessageResponse> listener,
                                         Response.ErrorListener toasterListener) {
        super(Method.GET, "reference", makeQuery(data), null, MessageResponse.class, listener, toasterListener, "payment");
    }

    /**
     * data must hold at least seven entries in this fixed order: merchant id, merchant reference,
     * amount, token, description, receipt remarks and payload. A shorter array throws
     * ArrayIndexOutOfBoundsException while the request is being built. Each append result is
     * reassigned, so the query grows only through what append returns. returnPaymentDetails is
     * always "Y".
     */
    private static Query makeQuery(String[] data) {
        Query query = Query.create("merchantId", data[0]);
        query = Query.append(query, Query.create("merchantRef", data[1]));
        query = Query.append(query, Query.create("amount", data[2]));
        query = Query.append(query, Query.create("token", data[3]));
        query = Query.append(query, Query.create("transactionDescription", data[4]));
        query = Query.append(query, Query.create("receiptRemarks", data[5]));
        query = Query.append(query, Query.create("payLoad", data[6]));
        query = Query.append(query, Query.create("returnPaymentDetails", "Y"));

        return query;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }

}
