/*
 * QR response with a return code and a nested result object carrying the gid_barcode and dynacode
 * strings.
 */
package com.soldevex.loyalty.tools.httprequest.response.openpoints;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

public class QrOpenPointsResponse extends MessageResponse {
    public String returnCode;
    public InnerResult result;

    public class InnerResult {
        public String gid_barcode;
        public String dynacode;
    }
}
