/*
 * Wraps a hashed password string in a nested data object.
 */
package com.soldevex.loyalty.tools.requests.response;

public class HashedPasswordResponse extends MessageResponse {
    public HashedPassword data;

    public class HashedPassword {
        public String hashedPassword;
    }
}
