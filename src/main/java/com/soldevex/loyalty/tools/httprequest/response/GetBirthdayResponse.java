/*
 * Carries the user's birth date and the server time, both as strings.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class GetBirthdayResponse extends MessageResponse {

    public String birthDate, serverTime;

}
