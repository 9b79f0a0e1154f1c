/*
 * Carries a birth date and a server time, both as raw strings.
 */
package com.soldevex.loyalty.tools.requests.response;

public class GetBirthdayResponse extends MessageResponse {
    public String birthDate;
    public String serverTime;
}
