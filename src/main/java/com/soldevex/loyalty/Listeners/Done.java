package com.soldevex.loyalty.Listeners;

/**
 * Callback for an operation that either completes or fails with a numeric code.
 */
public interface Done {

	/*
	 * performs code for something done successfully
	 */
	void done();
	
	/*
	 * performs code when an error occured
	 */
	void error(int errorCode);

}
