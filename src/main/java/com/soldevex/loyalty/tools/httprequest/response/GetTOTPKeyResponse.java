/*
 * Carries a TOTP key string, nested under data.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class GetTOTPKeyResponse extends MessageResponse {
	public TOTPKeyResponse data;

	public class TOTPKeyResponse {
		public String key;
	}
}
