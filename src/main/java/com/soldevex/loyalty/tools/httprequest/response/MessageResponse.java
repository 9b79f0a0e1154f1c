/*
 * The base for responses that carry a numeric status and error code next to the inherited message.
 * Its handle turns blocked, authentication or 401 replies into exceptions.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.RecipientDoesNotExistException;

public class MessageResponse extends Response {
    public int status;
    public int errorCode;

    @Override
    public boolean handle(Context context) throws CliqqException {
        // Blocked or authentication text, or a 401 status, turns into an exception; a null message
        // is checked by status alone.
        if((this.message != null && (this.message.contains("BLOCKED") || this.message.contains("authentication"))) || 401 == this.status) {
            // Only a message naming a missing recipient gives RecipientDoesNotExistException, and
            // such a message reaches here only if it also contains BLOCKED or authentication or
            // the status is 401. Every other case that reaches here, including a null message,
            // gives BlockedAccountException.
            if (this.message != null && this.message.contains("Recepient does not exist"))
                throw new RecipientDoesNotExistException(context);
            else
                throw new BlockedAccountException(context);
        }
        return true;
    }

    /**
     * Copies errorCode into status only when status is 0 and errorCode is not. For example, status
     * 0 with errorCode 401 becomes status 401, so running init before handle lets the 401 check
     * see it.
     */
    public void init() {
        if(this.status == 0 && this.errorCode != 0)
            this.status = errorCode;
    }

    @Override
    public String toString() {
        return "[Response code " + this.status + "] : " + this.message;
    }
}
