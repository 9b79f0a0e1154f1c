/*
 * Base for parsed responses: a message, plus a handle method that reports success or throws
 * CliqqException.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.CliqqException;

public abstract class Response {
	
	public String message;
	
	public abstract boolean handle(Context context) throws CliqqException;
}
