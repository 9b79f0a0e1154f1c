/*
 * A login reply carrying a token, a project id and a mobile number.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.CliqqException;

public class LoginResponse extends Response {
    public String token;
    public String gcmProjectId;
    public String mobileNumber;

    /**
     * handle never throws here and always reports false.
     */
    @Override
    public boolean handle(Context context) throws CliqqException {
        return false;
    }
}
