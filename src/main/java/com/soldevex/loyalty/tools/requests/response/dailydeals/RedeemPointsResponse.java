/*
 * Adds a currentPoints balance, held as a BigDecimal, to the fields inherited from
 * MessageResponse.
 */
package com.soldevex.loyalty.tools.requests.response.dailydeals;

import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.math.BigDecimal;

public class RedeemPointsResponse extends MessageResponse {
    public BigDecimal currentPoints;
}
