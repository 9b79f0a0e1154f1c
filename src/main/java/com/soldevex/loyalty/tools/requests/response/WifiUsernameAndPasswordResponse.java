/*
 * Holds the parsed radius username and password. Its handle always returns false, so handle never
 * reports success for this response.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.CliqqException;

public class WifiUsernameAndPasswordResponse extends Response {
    public String radiusUsername;
    public String radiusPassword;

    @Override
    public boolean handle(Context context) throws CliqqException
    {
        return false;
    }
}
