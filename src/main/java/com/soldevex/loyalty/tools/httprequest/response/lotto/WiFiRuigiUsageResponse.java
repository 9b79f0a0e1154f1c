/*
 * Usage response carrying IP, mobile number, download limit and outgoing value, each kept as a
 * string.
 */
package com.soldevex.loyalty.tools.httprequest.response.lotto;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

public class WiFiRuigiUsageResponse extends MessageResponse {
    public String ip;
    public String mobileNumber;
    public String downloadLimit;
    public String outgoing;
}
