/*
 * Wraps a single key string in a nested data object.
 */
package com.soldevex.loyalty.tools.requests.response;

public class GetTOTPKeyResponse extends MessageResponse {
    public TOTPKeyResponse data;

    public class TOTPKeyResponse {
        public String key;
    }
}
