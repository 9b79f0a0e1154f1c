/*
 * Base for replies that carry a numeric status and error code on top of the inherited message.
 * handle() turns replies that are blocked or fail authentication into a BlockedAccountException.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;

public class MessageResponse extends Response {
    public int status;
    public int errorCode;

    /**
     * For example, status 0 and errorCode 401 become status 401, which handle() then treats as
     * blocked.
     */
    public void init() {
        if (status == 0 && errorCode != 0) {
            status = errorCode;
        }
    }

    @Override
    public String toString() {
        return "[Response code " + status + "] : " + message;
    }

    @Override
    public boolean handle(Context context) throws CliqqException {
        if (message.contains("BLOCKED") || message.contains("authentication") || 401 == status ) {
            throw new BlockedAccountException(context);
        }

        return true;
    }
}
