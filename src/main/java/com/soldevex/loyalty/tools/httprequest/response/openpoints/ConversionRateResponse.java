/*
 * Response carrying a return code and a nullable Float conversion rate.
 */
package com.soldevex.loyalty.tools.httprequest.response.openpoints;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

public class ConversionRateResponse extends MessageResponse {
    public String returnCode;
    public Float conversionRate;
}
