/*
 * Holds a parsed profile reply: a status string plus a nested record that carries one email.
 */
package com.soldevex.loyalty.tools.httprequest.response.clevertap;

public class ClevertapProfileResponse {
    public String status;
    public Record record;

    public class Record {
        public String email;
    }
}
