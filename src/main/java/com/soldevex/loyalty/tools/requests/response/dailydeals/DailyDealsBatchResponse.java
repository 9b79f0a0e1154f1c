/*
 * Adds a nullable Integer batch number to the fields inherited from MessageResponse.
 */
package com.soldevex.loyalty.tools.requests.response.dailydeals;

import com.soldevex.loyalty.tools.requests.response.MessageResponse;

public class DailyDealsBatchResponse extends MessageResponse {
    public Integer batch;
}
