/*
 * Carries a username and password pair; handle returns false for every reply, whatever the fields
 * hold.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.content.Context;

public class WifiUsernameAndPasswordResponse extends Response{

	public String radiusUsername;
	public String radiusPassword;
	
	@Override
	public boolean handle(Context context){
		
		return false;
	}

}
