/*
 * Turns a JSON response body into a Volley error that carries a numeric code, a dialog message and
 * an error string, so callers can show it through IDialogMessage. The static verifyRawData decodes
 * the raw bytes using the charset from the response headers and parses them as JSON. It throws
 * this error when the object reports a failure; otherwise it returns the decoded text for the
 * caller to parse further. The JSON constructor reads each field in its own try block, so a
 * missing or mistyped key only leaves that field at its earlier value.
 */
package com.soldevex.loyalty.tools.requests.error;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldevex.loyalty.interfaces.IDialogMessage;

public class CliqqVolleyError extends VolleyError implements IDialogMessage {
    private int errorCode;
    private String message;
    private String error;


    public CliqqVolleyError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public CliqqVolleyError(JsonObject obj)
    {
        // -1 marks "no status found", so the errorCode fallback below runs only when status was
        // absent or not an int. For example, {"status":5} gives 5, {"errorCode":7} gives 7, and a
        // body with neither key leaves -1.
        this.errorCode = -1;
        try
        {
            this.errorCode = obj.get("status").getAsInt();
        } catch (Exception e)
        {
        }

        try
        {
            if (this.errorCode == -1)
            {
                this.errorCode = obj.get("errorCode").getAsInt();
            }
        } catch (Exception e)
        {
        }

        try
        {
            // Remember that certain responses use the message (for normal responses) while
            // others use the error description.
            this.message = obj.get("message").getAsString();
        } catch (Exception e)
        {
        }

        // This runs after the message read, so when both keys are present error_description wins;
        // when it is absent, message keeps the value read above, or stays null if neither key
        // exists.
        try
        {
            this.message = obj.get("error_description").getAsString();
        } catch (Exception e)
        {

        }

        try {
            this.error = obj.get("error").getAsString();
        } catch (Exception e) {
        }
    }

    public void log()
    {
        Log.e("CliqqVolleyError", this.message, this);
    }

    public static String verifyRawData(NetworkResponse response) throws Exception {
        String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

        JsonParser parser = new JsonParser();
        JsonElement el = parser.parse(str);
        // Only a JSON object is checked. A body with status present and nonzero throws. So does
        // one with no errorCode key but an error key. For example, {"status":0} is returned,
        // {"error":"x"} throws, and {"errorCode":3,"error":"x"} is returned. An array or primitive
        // is returned unchanged, and text that is not JSON makes the parser throw.
        if (el.isJsonObject()) {
            JsonObject obj = el.getAsJsonObject();
            // If the status does exist AND it is not 0 (successful), throw CliqqVolleyError
            if (obj.get("status") != null && obj.get("status").getAsInt() != 0)
                throw new CliqqVolleyError(obj);
            // else if there is no errorCode but an error exists, throw CliqqVolleyError
            else if (obj.get("errorCode") == null && obj.get("error") != null)
                throw new CliqqVolleyError(obj);
        }
        return str;
    }

    public int getResponseStatus() {
        return errorCode;
    }

    @Override
    public String getDialogMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        return "Response "+getResponseStatus()+": "+getMessage();
    }

    public String getError() {
        return error;
    }

    @Override
    public String getDialogTitle() {
        return "Error";
    }
}
