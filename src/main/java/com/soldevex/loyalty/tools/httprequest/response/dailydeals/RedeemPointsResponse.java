/*
 * Extends the shared message reply with the account's current points as a BigDecimal.
 */
package com.soldevex.loyalty.tools.httprequest.response.dailydeals;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.math.BigDecimal;

public class RedeemPointsResponse extends MessageResponse {
    public BigDecimal currentPoints;
}
