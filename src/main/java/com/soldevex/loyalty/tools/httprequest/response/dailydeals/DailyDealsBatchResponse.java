/*
 * Extends the shared message reply with a single nullable batch number.
 */
package com.soldevex.loyalty.tools.httprequest.response.dailydeals;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

public class DailyDealsBatchResponse extends MessageResponse {
    public Integer batch;
}
