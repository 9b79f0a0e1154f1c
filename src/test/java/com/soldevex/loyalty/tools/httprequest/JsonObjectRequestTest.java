/*
 * Checks JsonObjectRequest's parsing of a raw body: parse builds a GET request with do-nothing
 * listeners and calls parseNetworkResponse directly, so no queue or network is involved. An HTML
 * page must come back as a failed Response whose error is a CliqqVolleyError carrying the dialog
 * text. A JSON body must come back as a success parsed into MessageResponse.
 */
package com.soldevex.loyalty.tools.httprequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** What every screen's reply rests on: a body that cannot be read reaches the error listener, which casts it. */
@RunWith(RobolectricTestRunner.class)
public class JsonObjectRequestTest {

    private static Response<MessageResponse> parse(String body) {
        JsonObjectRequest<MessageResponse> request = new JsonObjectRequest<>(Request.Method.GET, "http://127.0.0.1/", null,
                new JSONObject(), MessageResponse.class, reply -> { }, error -> { });
        // The bytes are UTF-8, the same charset the JSON body is written in.
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void anHtmlPageIsAnErrorAndAJsonReplyIsRead() {
        Response<MessageResponse> page = parse("<html><body>Gateway Timeout</body></html>");
        assertFalse(page.isSuccess());
        assertTrue(page.error instanceof CliqqVolleyError);
        assertEquals("Sorry, the reply from the server could not be read. Please try again.",
                ((CliqqVolleyError) page.error).getDialogMessage());

        Response<MessageResponse> reply = parse("{\"status\":0,\"errorCode\":422,\"message\":\"OK\"}");
        // Parsing succeeds even with an errorCode of 422: reading the body does not judge the
        // reply.
        assertTrue(reply.isSuccess());
        // result.status comes out as 422, the errorCode, not the body's status of 0.
        assertEquals(422, reply.result.status);
    }
}
