/*
 * Checked exception whose message prefixes the stored detail with a fixed database-helper note;
 * the no-argument constructor leaves the detail null, so the text ends in "null".
 */
package com.soldevex.loyalty.Exceptions;

public class ClosedDatabaseHelperException extends Exception {

    private String message;

    public ClosedDatabaseHelperException(String message) {
        this.message = message;
    }

    public ClosedDatabaseHelperException() {
        super();
    }

    @Override
    public String getMessage() {
        return "Tried to access the Database Helper when it was not available. " + message;
    }
}
