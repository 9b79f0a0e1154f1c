/*
 * Adds a callback that takes a message string, alongside the done and error-code callbacks
 * inherited from Done.
 */
package com.soldevex.loyalty.Listeners;

public interface DoneErrorMessage extends Done {
	void error(String message);
}
