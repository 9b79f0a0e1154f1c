/*
 * Carries a hashed password string, nested under data.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class HashedPasswordResponse extends MessageResponse {

	public HashedPassword data;

	public class HashedPassword {
		public String hashedPassword;
	}
}
