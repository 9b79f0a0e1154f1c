/*
 * A Done callback whose methods ignore every result, shared through one lazily created instance.
 */
package com.soldevex.loyalty.Listeners;

public class DontCareWhenDone implements Done {

	private static DontCareWhenDone dontCare;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DontCareWhenDone getInstance() {
		if(dontCare == null)
			dontCare = new DontCareWhenDone();
		return dontCare;
	}
	
	@Override
	public void done() {
		//DO NOTHING
	}

	@Override
	public void error(int errorCode) {
		//DO NOTHING
	}

	

}
