/*
 * Holds a list of promo code history rows, each with a code, date string and reward code.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import java.util.ArrayList;

public class PromoCodeHistoryResponse {
	
	public ArrayList<PromoHistory> data;

	
	public class PromoHistory{
        public String promoCode;
        public String date;
        public String rewardCode;
	
	}

}
