/*
 * Conversion response giving a return code, a status message and the resulting User_Point as text.
 */
package com.soldevex.loyalty.tools.httprequest.response.openpoints;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

public class ConvertOpenPointsResponse extends MessageResponse {
    public String returnCode;
    public String statusMessage;
    public String User_Point;
}
