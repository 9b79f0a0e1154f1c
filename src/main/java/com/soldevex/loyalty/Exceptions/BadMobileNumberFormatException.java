/*
 * Builds an exception for a badly formatted mobile number, taking the title from a string resource
 * and the message from a template that gets the number filled in.
 */
package com.soldevex.loyalty.Exceptions;

import android.content.Context;

import com.soldevex.loyalty.R;

public class BadMobileNumberFormatException extends CliqqException {

    public BadMobileNumberFormatException(Context context, String mobileNumber) {
        super();
        setDialogTitle(context.getString(R.string.error_bad_mobile_number_format_title));
        setDialogMessage(makeErrorDescription(context, mobileNumber));
    }

    private static String makeErrorDescription(Context context, String mobileNumber) {
        String template = context.getString(R.string.error_bad_mobile_number_format);

        // Only the first ? in the template is replaced; later ones stay as they are.
        return template.replaceFirst("\\?", mobileNumber);
    }

}
