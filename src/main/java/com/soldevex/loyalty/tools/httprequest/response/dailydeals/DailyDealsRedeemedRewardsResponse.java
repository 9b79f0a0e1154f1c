/*
 * Extends the shared message reply with an active deal count, a skin string and a nullable
 * hasDealtToday flag.
 */
package com.soldevex.loyalty.tools.httprequest.response.dailydeals;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

public class DailyDealsRedeemedRewardsResponse extends MessageResponse {
    public int activeDeals;
    public String skin;
    public Boolean hasDealtToday;
}
