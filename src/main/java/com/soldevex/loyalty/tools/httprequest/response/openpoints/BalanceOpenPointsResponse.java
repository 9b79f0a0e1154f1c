/*
 * Balance response with a status message, the user's points as a string and an OP_Gid.
 */
package com.soldevex.loyalty.tools.httprequest.response.openpoints;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

public class BalanceOpenPointsResponse extends MessageResponse {
    public String statusMessage;
    public String User_Point;
    public String OP_Gid;
}
