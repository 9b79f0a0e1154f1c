/*
 * Wraps a single server time value in a nested data object.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.util.Date;

public class GetServerTimeResponse extends MessageResponse {
    public ServerTimeResponse data;

    public class ServerTimeResponse {
        public Date time;
    }
}
