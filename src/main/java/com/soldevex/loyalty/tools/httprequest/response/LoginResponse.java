/*
 * Holds the mobile number, token and project id from a login. Its handle always returns false and
 * never throws.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.content.Context;

public class LoginResponse extends Response {
    public String mobileNumber;
    public String token;
    public String gcmProjectId;

    @Override
    public boolean handle(Context context) {
        return false;
    }
}
