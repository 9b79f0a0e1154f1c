package com.soldevex.loyalty.Exceptions;

import android.content.Context;

import com.android.volley.Response;
import com.soldevex.loyalty.R;

/**
 * The constructor is private; instances come only from validate.
 */
public class NoNetworkResponseException extends CliqqException {

    private NoNetworkResponseException(Context context, String argument) {
        super();
        setDialogTitle(context.getString(R.string.error_no_network_response_title));
        setDialogMessage(makeErrorDescription(context, argument));
    }

    private static String makeErrorDescription(Context context, String argument) {
        String template = context.getString(R.string.error_no_network_response);
        return template.replaceFirst("\\?", argument);
    }

    /**
     * Throws when the object is a failed Volley Response with no network response or whose status
     * code is 0 to 5, or an app Response
     * with a null message; any other object passes.
     */
    public static void validate(Context context, String key, Object object) throws NoNetworkResponseException {

        if (object instanceof Response) {
            Boolean exists = false;

            // Matches only status codes 0 through 5; real HTTP codes are never in this range.
            for (int errorCode = 0; errorCode < 6; ++errorCode) {
                // A Response with no error passes; one whose error has no network response matches.
                if(((Response) object).error != null
                        && (((Response) object).error.networkResponse == null
                        || ((Response) object).error.networkResponse.statusCode == errorCode)) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                throw new NoNetworkResponseException(context, key);
            }

        }

        // Both checks run one after the other, so an object matching either type can trigger the
        // throw.
        if (object instanceof com.soldevex.loyalty.tools.httprequest.response.Response) {
            if (((com.soldevex.loyalty.tools.httprequest.response.Response) object).message == null) {
                throw new NoNetworkResponseException(context, key);
            }
        }

    }
}
