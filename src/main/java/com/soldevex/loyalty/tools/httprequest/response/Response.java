/*
 * Base for replies: a shared message text plus handle, which reports whether the reply counts as
 * success and may throw instead.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.CliqqException;

public abstract class Response {
	
	public String message;
	public abstract boolean handle(Context context) throws CliqqException;
}
