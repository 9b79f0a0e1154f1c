/*
 * Carries the server's current time as a Date, nested under data.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import java.util.Date;

public class GetServerTimeResponse extends MessageResponse {
    public ServerTimeResponse data;

    public class ServerTimeResponse {
        public Date time;
    }
}
