/*
 * Carries four text values from a usage reply, with nothing parsed beyond the base message fields.
 */
package com.soldevex.loyalty.tools.requests.response.lotto;

import com.soldevex.loyalty.tools.requests.response.MessageResponse;

public class WiFiRuigiUsageResponse extends MessageResponse {
    public String downloadLimit;
    public String ip;
    public String mobileNumber;
    public String outgoing;
}
