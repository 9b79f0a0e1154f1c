/*
 * A Volley listener for both success and error that discards whatever it receives. It suits
 * requests whose outcome no caller needs, and one lazily created instance is shared.
 */
package com.soldevex.loyalty.Listeners;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The raw Response.Listener type makes onResponse take Object, so this one instance fits requests
 * of any response type.
 */
public class DontCareWhenDoneRequest implements Response.Listener, Response.ErrorListener {

	private static DontCareWhenDoneRequest instance;
	
	public static DontCareWhenDoneRequest getInstance() {
		if(instance == null)
			instance = new DontCareWhenDoneRequest();
		return instance;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		//DO NOTHING
	}

	@Override
	public void onResponse(Object response) {
		//DO NOTHING
	}

}
