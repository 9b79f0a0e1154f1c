/*
 * Carries a server-side failure as a VolleyError: an error code, a user-facing message, an error
 * string and optionally the raw org.json body. It is built from a Gson object of the error reply,
 * from an explicit code and message, or by wrapping another VolleyError. verifyRawData decodes a
 * successful reply and throws this type when the JSON object inside signals failure, so request
 * parsers can send such replies to the error path. The dialog accessors expose the message under a
 * fixed title.
 */
package com.soldevex.loyalty.tools.httprequest.requests.error;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldevex.loyalty.interfaces.IDialogMessage;

import org.json.JSONObject;

public class CliqqVolleyError extends VolleyError implements IDialogMessage {

    private int errorCode;
    private String message;
    private String error;
    private JSONObject errorJson;

    /**
     * Keeps only the cause of v and the given body, so errorCode stays 0 and message and error
     * stay null.
     */
    public CliqqVolleyError(VolleyError v, JSONObject errorResponse) {
        super(v.getCause());
        this.errorJson = errorResponse;
    }

    public CliqqVolleyError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Each key is read in its own try: a missing key makes get return null and the call throw, and
     * a wrong type throws too, so absent fields are skipped. For {"status":0,"errorCode":5} the
     * code becomes 0, since status was read and is not -1; with neither key it stays -1.
     */
    public CliqqVolleyError(JsonObject jsonObject) {
        this.errorCode = -1;

        try {
            this.errorCode = jsonObject.get("status").getAsInt();
        } catch (Exception e) {

        }

        try {
            if (this.errorCode == -1) {
                this.errorCode = jsonObject.get("errorCode").getAsInt();
            }
        } catch (Exception e) {

        }

        try {
            this.message = jsonObject.get("message").getAsString();
        } catch (Exception e) {

        }

        // When both keys are present, error_description replaces the earlier message.
        try {
            this.message = jsonObject.get("error_description").getAsString();
        } catch (Exception e) {

        }

        try {
            this.error = jsonObject.get("error").getAsString();
        } catch (Exception e) {

        }
    }

    /**
     * Decodes the body with the charset from the headers; malformed JSON makes parse throw to the
     * caller. Only object bodies are checked, so arrays and primitives come back unchanged.
     */
    public static String verifyRawData(NetworkResponse response) throws Exception {
        String rawdata = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JsonParser parser = new JsonParser();
        JsonElement tradeElement = parser.parse(rawdata);

        if (tradeElement.isJsonObject()) {
            JsonObject jsonObject = tradeElement.getAsJsonObject();

            // A non-zero numeric status fails: {"status":401} throws and {"status":0} passes. A
            // non-numeric status makes getAsInt throw to the caller.
            if (jsonObject.get("status") != null && jsonObject.get("status").getAsInt() != 0) {
                // Error status is present
                throw new CliqqVolleyError(jsonObject);
            }

            // An error key fails only without errorCode: {"error":"x"} throws, while
            // {"errorCode":0,"error":"x"} is returned.
            if (jsonObject.get("errorCode") == null && jsonObject.get("error") != null) {
                // Error key is present
                throw new CliqqVolleyError(jsonObject);
            }
        }
        return rawdata;
    }

    @Override
    public String getDialogMessage() {
        return this.message;
    }

    @Override
    public String getDialogTitle() {
        return "Error";
    }

    public String getError() {
        return this.error;
    }

    public JSONObject getErrorJson() {
        return errorJson;
    }

    public int getResponseStatus() {
        return errorCode;
    }


    public void log() {
        Log.e("CliqqVolleyError", message, this);
    }

    @Override
    public String toString() {
        // For code 404 and message "Not found" this gives "Response 404: Not found".
        return "Response " + getResponseStatus() + ": " + message;
    }
}
