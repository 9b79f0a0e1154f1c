/*
 * Unbind response carrying a result string, the gid_bar_code and a return code.
 */
package com.soldevex.loyalty.tools.httprequest.response.openpoints;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

public class UnbindOpenPointsResponse extends MessageResponse {
    public String result;
    public String gid_bar_code;
    public String returnCode;
}
