/*
 * Response body for a customer-existence check: a status string, a numeric error code and the
 * sender's identity details, with handle turning certain server messages into exceptions and
 * otherwise reporting success.
 */
package com.soldevex.loyalty.tools.httprequest.response.kyc;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.RecipientDoesNotExistException;
import com.soldevex.loyalty.tools.httprequest.response.Response;

public class CheckExistingCustomerResponse extends Response {
    public String status;
    public int errorCode;
    public SenderDetails data;

    /**
     * The recipient check sits inside the keyword check, so "Recepient does not exist" alone
     * returns true, while "authentication: Recepient does not exist" throws
     * RecipientDoesNotExistException.
     */
    @Override
    public boolean handle(Context context) throws CliqqException {
        // A missing message, or one without either keyword, passes through as success.
        if (message != null && (message.contains("BLOCKED") || message.contains("authentication")))
            if (message.contains("Recepient does not exist"))
                throw new RecipientDoesNotExistException(context);
            else
                throw new BlockedAccountException(context);
        return true;
    }

    @Override
    public String toString() {
        return "[Response code " + status + "] : " + message;
    }

    public class SenderDetails {
        public String firstName;
        public String middleName;
        public String lastName;
        public String idType;
        public String idNumber;
        public String dateCreated;
        public String lastUpdated;
    }
}
