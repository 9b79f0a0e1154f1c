/*
 * getHelper declares ClosedDatabaseHelperException for use after the helper is closed, while
 * getConnectionSource declares no checked exception.
 */
package com.soldevex.loyalty.interfaces;

import com.j256.ormlite.support.ConnectionSource;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

/** Something that holds the app's database helper while it is alive. */
public interface ORMHelper {

    DatabaseHelper getHelper() throws ClosedDatabaseHelperException;

    ConnectionSource getConnectionSource();
}
