/*
 * Parsed list of promo code history entries, kept as plain strings.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.util.ArrayList;

public class PromoCodeHistoryResponse {
	public ArrayList<PromoHistory> data;
	
	public class PromoHistory{
		public String date;
		public String promoCode;
		public String rewardCode;
	}
}
