/*
 * Bind response holding a return code, a Response string and the gid_bar_code value.
 */
package com.soldevex.loyalty.tools.httprequest.response.openpoints;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

public class BindOpenPointsResponse extends MessageResponse {
    public String returnCode;
    public String Response;
    public String gid_bar_code;
}
